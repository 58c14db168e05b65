package hdi.edi.legacyparser;

import java.util.Arrays;
import java.util.Collection;

/**
 * X12 segment tags known to the parser, plus {@link #LOOP}, the type of the synthetic segment that
 * groups the segments of one loop.
 */
public enum SegmentType {
    // Envelope (control) segments
    ISA, GS, ST, SE, GE, IEA,
    // Transaction headers
    BHT, BPR, TRN, CUR,
    // Names, addresses and contacts
    NM1, N1, N2, N3, N4, PER, PRV, DMG, RDM,
    // Subscriber and patient
    HL, SBR, PAT, OI, MOA, MIA,
    // Claims and payments
    CLM, CLP, CL1, CN1, DN1, DN2, CR1, CR2, CR3, CR4, CR5, CR6, CR7, CR8, CRC, HI, HCP, HSD, PWK, K3, NTE,
    DTP, DTM, REF, AMT, QTY, CAS, TS2, TS3, PLB, STC,
    // Service lines
    LX, SV1, SV2, SV3, SV4, SV5, SV6, SV7, SVC, SVD, TOO, MEA, PS1, LIN, CTP, LQ, FRM,
    // Synthetic loop segment
    LOOP;

    /**
     * The type of a tag, as written (case-sensitive); null for a tag that is not listed.
     */
    public static SegmentType fromTag(String tag) {
        if (tag == null) {
            return null;
        }
        try {
            return valueOf(tag);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isOneOf(SegmentType... types) {
        return isOneOf(Arrays.asList(types));
    }

    public boolean isOneOf(Collection<SegmentType> types) {
        return types != null && types.contains(this);
    }

    /**
     * Interchange and functional group envelope segments.
     */
    public boolean isControlSegment() {
        return isOneOf(ISA, GS, GE, IEA);
    }
}
