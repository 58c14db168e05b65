package hdi.model;

/** The kind of object a ClaimOrPayment is */
public enum ObjectType {
    CLAIM,
    PAYMENT
}
