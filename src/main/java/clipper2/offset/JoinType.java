package clipper2.offset;

/**
 * <p>
 * This enumeration specifies the 'join style' that will be applied where line
 * or polygon edges intersect (corners).
 * </p>
 */
public enum JoinType {
    /**
     * Each constant names one corner style; the enum sets no default.
     */
    Square, Round, Miter, Bevel;
}
