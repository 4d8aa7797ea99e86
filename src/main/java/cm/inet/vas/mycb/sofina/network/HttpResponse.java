package cm.inet.vas.mycb.sofina.network;

/**
 * An answer of the bank's server: the HTTP status and the body.
 */
public class HttpResponse {

    private int code;
    private String content;

    public HttpResponse(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }
}
