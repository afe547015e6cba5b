/*
 * Pairs major and minor version strings with an optional build and variant, and compares two
 * versions field by field. matches treats a field as equal when both sides are null or both hold
 * equal strings, and as unequal when only one side is null.
 */
package app.model;

public class AspectVersion {
    public final String major;
    public final String minor;
    public String build;
    public String variant;

    public AspectVersion(String majorVersion, String minorVersion) {
        major = majorVersion;
        minor = minorVersion;
    }

    public AspectVersion(String majorVersion, String minorVersion,
                         String buildVersion, String variantCode) {
        major = majorVersion;
        minor = minorVersion;
        build = buildVersion;
        variant = variantCode;
    }

    /**
     * Example: ("1","2") against ("1","2","7",null) passes major, minor and the variant check,
     * where both sides are null, then fails on build because only one side has it. build and
     * variant can be assigned after construction, so a later assignment can change the result.
     */
    public boolean matches(AspectVersion aspectVersion) {
        if (this == aspectVersion) {
            return true;
        }
        if (aspectVersion == null) {
            return false;
        }

        if (major != null || aspectVersion.major != null) {
            if (major == null) {
                return false;
            }
            if (aspectVersion.major == null) {
                return false;
            }
            if (!major.equals(aspectVersion.major)) {
                return false;
            }
        }

        if (minor != null || aspectVersion.minor != null) {
            if (minor == null) {
                return false;
            }
            if (aspectVersion.minor == null) {
                return false;
            }
            if (!minor.equals(aspectVersion.minor)) {
                return false;
            }
        }

        if (variant != null || aspectVersion.variant != null) {
            if (variant == null) {
                return false;
            }
            if (aspectVersion.variant == null) {
                return false;
            }
            if (!variant.equals(aspectVersion.variant)) {
                return false;
            }
        }

        if (build == null && aspectVersion.build == null){
            return true;
        }
        if (build == null) {
            return false;
        }
        if (aspectVersion.build == null) {
            return false;
        }
        return build.equals(aspectVersion.build);

    }

    @Override
    public String toString(){
        // Build and variant are left out, so two versions that fail matches can print the same
        // text.
        return "major:" + major + ", minor:" + minor +".";
    }
}
