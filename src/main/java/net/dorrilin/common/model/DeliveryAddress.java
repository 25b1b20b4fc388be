package net.dorrilin.common.model;

/**
 * An address a user receives messages at.
 */
public class DeliveryAddress {

    /**
     * The ways a message can be delivered, named as the server names them.
     */
    public enum Type {
        /**
         * The constant names must match the server's strings exactly, because fromName compares
         * them case-sensitively.
         */
        sms, phone, email, push;

        /**
         * The type with the given server name, or null for a name that is not known.
         */
        public static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
