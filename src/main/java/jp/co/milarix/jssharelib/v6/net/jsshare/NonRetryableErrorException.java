/*
 * An IOException subtype that declares no fields or constructors of its own.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import java.io.IOException;

public class NonRetryableErrorException extends IOException {
    private static final long serialVersionUID = 3206192019037913635L;
}
