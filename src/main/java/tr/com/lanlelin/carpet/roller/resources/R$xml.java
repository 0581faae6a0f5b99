/*
 * Holds a compile-time integer identifier for one XML resource.
 */
package tr.com.lanlelin.carpet.roller.resources;

public final class R$xml {
    /**
     * Private constructor prevents creating instances; access the constant statically.
     */
    private R$xml() {}

    public static final int network_security_config = 2131951617;
}
