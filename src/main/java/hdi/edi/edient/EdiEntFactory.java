/*
 * Turns each parsed EDI segment into an entity object. It first lets entities already built for
 * the current transaction absorb the segment, and only if none accepts it does it create a new
 * entity whose class is chosen by the segment type. Each new entity is tagged with the segment's
 * loop and registered in the parsing results, which makes it a candidate to absorb later segments.
 */
package hdi.edi.edient;

import hdi.edi.EdiTransaction;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.GroupedAdjustments;
import hdi.model.payment.Payment;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import static hdi.edi.legacyparser.SegmentType.*;

public class EdiEntFactory {
    /**
     * Several segment types share one entity class, e.g. SV1, SV2, SV3 and SVC all build a
     * ServiceLine; a type missing from this map yields a null result.
     */
    private final Map<SegmentType, Class<? extends EdiEntity>> segEnt = new HashMap<>();

    {
        segEnt.put(NM1, OrgOrPerson.class);
        segEnt.put(N1, OrgOrPerson.class);
        segEnt.put(DTP, DateTimePeriod.class);
        segEnt.put(DTM, DateTimePeriod.class);
        segEnt.put(SegmentType.AMT, Amount.class);
        segEnt.put(SegmentType.QTY, Quantity.class);
        segEnt.put(CLM, Claim.class);
        segEnt.put(CLP, Payment.class);
        segEnt.put(SV1, ServiceLine.class);
        segEnt.put(SV2, ServiceLine.class);
        segEnt.put(SV3, ServiceLine.class);
        segEnt.put(SVC, ServiceLine.class);
        segEnt.put(N4, Address.class);
        segEnt.put(N3, Address.class);
        segEnt.put(HI, HiCode.class);
        segEnt.put(NTE, Note.class);
        segEnt.put(ST, EdiTransaction.class);
        segEnt.put(PAT, PatientSubscriber.class);
        segEnt.put(SBR, PatientSubscriber.class);
        segEnt.put(REF, Reference.class);
        segEnt.put(LX, Lx.class);
        segEnt.put(HL, Hl.class);
        segEnt.put(CAS, GroupedAdjustments.class);
        segEnt.put(PER, ContactInfo.class);
    }

    @SneakyThrows
    public EdiEntity entityForSeg(EdiSeg seg, EdiParsingResults results) {
        if (results != null) {
            // The first entity whose populateFromSegMaster returns true wins, so the iteration
            // order of curTranEntities decides which entity takes a segment that several could
            // accept.
            for (EdiEntity ent : results.curTranEntities()) {
                boolean isPopulated = ent.populateFromSegMaster(seg, results);
                if (isPopulated) { // given ent was populated from seg, immediately return it
                    return ent;
                }
            }
        }

        EdiEntity ediEnt = null;
        Class<? extends EdiEntity> entClass = segEnt.get(seg.type());
        if (entClass != null) {
            // Each mapped class needs a no-argument constructor the factory can call; reflection
            // exceptions escape unchecked through @SneakyThrows.
            ediEnt = entClass.getDeclaredConstructor().newInstance();
            ediEnt.populateFromSegInitial(seg, results);
        }

        // With null results, the matching pass above is skipped, and the new entity gets no loop
        // and is not stored.
        if (results != null && ediEnt != null) {
            ediEnt.loop(seg.loop());
            results.add(ediEnt); // add the new entity into the parsing results
        }
        return ediEnt;
    }
}
