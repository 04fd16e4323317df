// Stand-in for liblinphone's org.linphone.core.LinphoneContent (SIP engine, not served by any
// registry): the content of a file transfer; the stand-in transfers no files.
package org.linphone.core;

public interface LinphoneContent {
}
