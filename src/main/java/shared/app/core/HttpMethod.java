/*
 * The two methods ApiRequest.send handles; name() becomes the request method.
 */
package shared.app.core;

public enum HttpMethod {
    GET,
    POST
}
