// Stand-in for liblinphone's org.linphone.core.LinphoneBuffer (SIP engine, not served by any
// registry): a chunk of a file transfer; the stand-in transfers no files.
package org.linphone.core;

public interface LinphoneBuffer {
}
