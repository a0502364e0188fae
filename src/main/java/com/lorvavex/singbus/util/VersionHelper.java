/*
 * Compares version strings against the fixed app version 2.10.130. isMatchVersion takes a rule
 * that may end in + (this version or later) or - (this version or earlier) and compares only the
 * parts the rule gives. isNewerVersion says whether a version is strictly above the app version.
 * Both parse dot-separated integers and return false on any parse error.
 */
package com.lorvavex.singbus.util;

/**
 * A helper class for manipulating version
 */
public final class VersionHelper {

    /**
     * Null input or a non-numeric part throws inside the try and yields false.
     */
    public static boolean isMatchVersion(String version) {
        try {
            String versionNumber = version;
            int iOp = 0;
            if(version.endsWith("+")) {
                versionNumber = version.substring(0, version.length() - 1);
                iOp = 1;
            } else if(version.endsWith("-")) {
                versionNumber = version.substring(0, version.length() - 1);
                iOp = -1;
            }

            String[] aVersion = versionNumber.split("\\.");
            String[] aCurrentVersion = "2.10.130".split("\\.");

            int iMajor = Integer.parseInt(aVersion[0]);
            // -1 marks a part the rule leaves out, so "2+" compares majors only and "2.10" ignores
            // the patch.
            int iMinor = -1;
            int iPatch = -1;

            if(aVersion.length > 1) iMinor = Integer.parseInt(aVersion[1]);
            if(aVersion.length > 2) iPatch = Integer.parseInt(aVersion[2]);

            int iCurrentMajor = Integer.parseInt(aCurrentVersion[0]);
            int iCurrentMinor = -1;
            int iCurrentPatch = -1;

            if(aCurrentVersion.length > 1) iCurrentMinor = Integer.parseInt(aCurrentVersion[1]);
            if(aCurrentVersion.length > 2) iCurrentPatch = Integer.parseInt(aCurrentVersion[2]);

            // Result of current against the rule: 1 when current is higher, -1 when lower, 0 when
            // every given part is equal.
            int iComparison = 0;

            if(iCurrentMajor > iMajor) iComparison = 1;
            else if(iCurrentMajor < iMajor) iComparison = -1;

            if(iComparison == 0 && iMinor != -1) {
                if(iCurrentMinor > iMinor) iComparison = 1;
                else if(iCurrentMinor < iMinor) iComparison = -1;

                if(iComparison == 0 && iPatch != -1) {
                    if(iCurrentPatch > iPatch) iComparison = 1;
                    else if(iCurrentPatch < iPatch) iComparison = -1;
                }
            }

            // 2.0+: return true if current: 2.0.0 and above
            // 2.1.6+: return true if current -> 2.1.6, 2.2.19, 3.2.6
            // 2.0-: return true if current -> 1.0.0, 2.0.0
            boolean shouldMatch = iComparison == 0;

            // Worked case: for "2.9+" the majors tie and current minor 10 > 9, so the comparison
            // is 1 and the result is true; "2.9-" gives false, and a bare "2.10" matches because
            // the patch is not compared.
            if(iOp == 1) { // +
                shouldMatch = iComparison == 0 || iComparison == 1;
            } else if(iOp == -1) { // -
                shouldMatch = iComparison == 0 || iComparison == -1;
            }

            Logger.debug("#: version to match: %s: match: %s", version, shouldMatch);
            return shouldMatch;
        } catch (Exception e) {
            Logger.error("#: error matching version: %s: %s", version, e.getMessage());
            return false;
        }
    }

    /**
     * Needs at least a major and a minor part, and a missing revision counts as 0. So "2.10" is
     * not newer and "2.11" is. "3" alone fails on the minor index and returns false.
     */
    public static boolean isNewerVersion(String version) {
        try {
            String[] aCurVersion = version.split("[.]");
            String[] aAppVersion = "2.10.130".split("[.]");

            // Major
            int iCurMajor = Integer.parseInt(aCurVersion[0]);
            int iAppMajor = Integer.parseInt(aAppVersion[0]);

            // Minor
            int iCurMinor = Integer.parseInt(aCurVersion[1]);
            int iAppMinor = Integer.parseInt(aAppVersion[1]);

            // Revision
            int iCurRev = 0, iAppRev = 0;
            if (aCurVersion.length > 2) {
                iCurRev = Integer.parseInt(aCurVersion[2]);
            }
            if (aAppVersion.length > 2) {
                iAppRev = Integer.parseInt(aAppVersion[2]);
            }

            // Major is decided first, minor only on a major tie, revision only on both tying;
            // equal versions return false.
            if (iCurMajor > iAppMajor || (iCurMajor == iAppMajor &&
                    (iCurMinor > iAppMinor || (iCurMinor == iAppMinor && iCurRev > iAppRev)))) {
                return true;
            }
        } catch (Exception e) {
            Logger.error("#: error checking versions: %s vs %s: %s", version, "2.10.130", e.getMessage());
        }

        return false;
    }
}
