package hdi.model.orgperson;

/**
 * An object that carries providers by role, such as a claim or a service line.
 */
public interface ProviderHolder {

    /** the first provider with the given role, or null when there is none */
    OrgOrPerson getProvider(EntityRole entityRole);
}
