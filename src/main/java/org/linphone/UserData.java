/*
 * Reads the remote user agent of a call, expected as "Acmephone/<version> (<hex flags>)...", into
 * a version string and a set of feature flags.
 */
package org.linphone;

import java.util.HashSet;
import java.util.Set;

import org.linphone.core.LinphoneCall;

public class UserData {

    /**
     * Group 1 is the version (digits, dots or '|'), group 2 the word inside the parentheses, read
     * as hex, and group 3 the rest.
     */
    private static final String FEATURE_FLAGS_REGEX = "Acmephone/([\\d|.]*)\\s\\((\\w+)\\)(.*)";

    private String supportVersion;

    public String getSupportVersion() {
        return supportVersion;
    }

    public void setSupportVersion(String supportVersion) {
        this.supportVersion = supportVersion;
    }

    public Set<SupportFeature> getSupportFeatures() {
        return supportFeatures;
    }

    public void setSupportFeatures(Set<SupportFeature> supportFeatures) {
        this.supportFeatures = supportFeatures;
    }

    private Set<SupportFeature> supportFeatures;

    public void parseSupportInfoFromCall(LinphoneCall linphoneCall){
        final SupportFeature[] features = SupportFeature.values();
        Set<SupportFeature> supportFeatureSet = new HashSet<>(features.length);
        try {
            String userAgent =  linphoneCall.getRemoteUserAgent();

            //解析版本内容
            supportVersion = userAgent.replaceAll(FEATURE_FLAGS_REGEX, "$1");
            // replaceAll returns the input unchanged when the pattern does not match, so
            // supportVersion then holds the whole user agent and the hex parse below throws.
            String hexFlag = userAgent.replaceAll(FEATURE_FLAGS_REGEX, "$2");
            Integer flag =   Integer.valueOf(hexFlag, 16);
            // XOR with 0x7fffffff inverts the low 31 bits, so a cleared bit in the hex means the
            // feature is present: "7ffffffd" gives 0x2, which sets bit 1 (LOCK) and not bit 0
            // (NONE).
            flag = flag.intValue() ^ 0x7fffffff;

            for (int i = 0; i < features.length; i++){
                SupportFeature supportFeature = features[i];
                int ordinal = supportFeature.ordinal();
                // Each constant's ordinal is its bit index.
                if(((flag >> ordinal) & 1) == 1){
                    supportFeatureSet.add(supportFeature);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Assigned even after an exception, so on a parse failure the set is left empty.
        supportFeatures = supportFeatureSet;
    }


    @Override
    public String toString() {
        return "UserData{" +
                "supportVersion='" + supportVersion + '\'' +
                ", supportFeatures=" + supportFeatures +
                '}';
    }


    public enum SupportFeature{
        /**
         * 无支持
         */
        NONE,

        /**
         * 开门
         */
        LOCK;

        /**
         * Always sets bit 1 (LOCK) whichever constant it is called on: 0 becomes 2.
         */
        public long supportLock(long value){
            return value | (1l << LOCK.ordinal());
        }

        public boolean isSupportLock(long flag){
            return ((flag >> LOCK.ordinal()) & 1l) == 1;
        }
    }
}
