/*
 * Read-only holder of one agency's name, code and position, as the server rows give them.
 */
package cm.inet.vas.mycb.sofina.models;

/**
 * A bank agency as GetAgencies lists it.
 */
public class Agence {

    private String name;
    private String code;
    private String position;

    /**
     * Argument order is name, code, position, not the code-first order of the server rows.
     */
    public Agence(String name, String code, String position) {
        this.name = name;
        this.code = code;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getPosition() {
        return position;
    }
}
