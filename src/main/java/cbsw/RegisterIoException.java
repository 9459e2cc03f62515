/*
 * Unchecked register access error that carries a numeric code, a name and a description; its
 * message joins the name and the description with ": ".
 */
package cbsw;

public class RegisterIoException extends RuntimeException {

    int code;
    String name;
    String description;

    public RegisterIoException( int code, String name, String description )
    {
        super( name + ": " + description );
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
