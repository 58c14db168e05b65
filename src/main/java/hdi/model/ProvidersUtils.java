package hdi.model;

import hdi.model.claim.ClaimTransaction;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.util.Collection;

/**
 * Looks up providers by role on claims and service lines.
 */
public final class ProvidersUtils {

    /**
     * The first provider with the role, in collection order; null when the collection is null or
     * holds none.
     */
    public static OrgOrPerson findProvider(EntityRole entityRole, Collection<OrgOrPerson> providers) {
        if (providers != null) {
            for (OrgOrPerson prov : providers) {
                if (prov.entityRole() == entityRole) {
                    return prov;
                }
            }
        }
        return null;
    }

    /** the first provider with the role among the providers recorded on the claim transaction */
    public static OrgOrPerson findClaimProvider(EntityRole entityRole, ClaimTransaction claimTransaction) {
        if (claimTransaction == null) {
            return null;
        }
        return findProvider(entityRole, claimTransaction.providers());
    }

    /** the line's own provider with the role, else the claim's */
    public static OrgOrPerson findLineOrClaimProvider(EntityRole entityRole, ServiceLine line, ClaimTransaction claimTransaction) {
        OrgOrPerson prov = line.getProvider(entityRole);
        if (prov == null) {
            prov = findClaimProvider(entityRole, claimTransaction);
        }
        return prov;
    }

    private ProvidersUtils() {
    }
}
