package be.ixrotor.maven.distrib;

import java.io.File;
import java.math.BigInteger;
import java.util.Comparator;

/**
 * This comparator compares the version value of File objects and sorts the array
 * of File objects on descending version number, so from high to low.
 * 
 * For example, the versions 1.0.1, 1.0.0, 1.1.1, 0.2.3, 1.0 will be sorted as:
 * 
 * 1.1.1
 * 1.0.1
 * 1.0.0
 * 1.0
 * 0.2.3
 */
class FileVersionComparator implements Comparator {
    /**
     * @param pDistribBean the bean holding the project ID
     */
    FileVersionComparator (final DistribBean pDistribBean) {
        distribBean = pDistribBean;
    }
    private final DistribBean distribBean;
 
    /**
     * Same ordering as DistribBean's inner comparator, but the project ID is read from the bean
     * passed to the constructor. That bean's iProjectID must be set before sorting.
     */
    public int compare(Object o1, Object o2) {
        int result = 0;

        // Subtract project id from filename and filetype extension.
        String a = ((File)o1).getName();
        String b = ((File)o2).getName();

        // Each name must start with the project ID and contain ".jar" after it. Otherwise
        // substring throws StringIndexOutOfBoundsException.
        a = a.substring(distribBean.iProjectID.length(), a.lastIndexOf(".jar"));
        b = b.substring(distribBean.iProjectID.length(), b.lastIndexOf(".jar"));

        // Get rid of all starting hyphens.
        while (a.startsWith("-")) {
                // Hyphens between the ID and the version, as in "id-1.0.jar", are removed so the
                // first segment is "1".
                a = a.substring(1);
        }
        while (b.startsWith("-")) {
                b = b.substring(1);
        }

        // Now make local copies of strings 'a' and 'b' while we
        // stop at version number delimiter '.'.
        boolean lbContinue = true;
        while (lbContinue) {
                // The loop stops here only when both versions are fully consumed with all segments
                // equal.
                if ((a.equals("")) && (b.equals(""))) {
                        result = 0;
                        lbContinue = false;
                } else {				
                        String tempA = a;
                        int startA = -1;

                        if ((startA = a.indexOf(".")) >= 0) {
                                // Strip the temp version of 'a' on the right from the '.'.
                                tempA = a.substring(0, startA);

                                // Strip the original 'a' on the left of the '.'.
                                a = a.substring(startA);

                                // Strip the whole version number completely
                                // (left of the '.') from 'a'.
                                if (a.length() > 1) {
                                        // Drops the '.' itself. A trailing dot, as in "1.", leaves
                                        // an empty remainder.
                                        a = a.substring(1);
                                } else {
                                        a = "";
                                }						
                        } else {
                                // Last part of the version number.
                                a = "";
                        }

                        String tempB = b;
                        int startB = -1;
                        if ((startB = b.indexOf(".")) >= 0) {
                                // Strip the temp version of 'b' on the right from the '.'.
                                tempB = b.substring(0, startB);

                                // Strip the original 'b' on the left of the '.'.
                                b = b.substring(startB);

                                // Strip the whole version number completely
                                // (left of the '.') from 'b'.
                                if (b.length() > 1) {
                                        b = b.substring(1);
                                } else {
                                        b = "";
                                }						
                        } else {
                                // Last part of the version number.
                                b = "";
                        }

                        // Numeric comparison of the leading digits when both segments begin with
                        // digits, so "10" ranks above "2" and "2-SNAPSHOT"; text comparison
                        // otherwise, or when those numbers are equal.
                        int tempResult = tempA.compareTo(tempB);
                        String numberA = tempA.replaceFirst("[^0-9].*", "");
                        String numberB = tempB.replaceFirst("[^0-9].*", "");
                        if ((numberA.length() > 0) && (numberB.length() > 0) && (new BigInteger(numberA).compareTo(new BigInteger(numberB)) != 0)) {
                                tempResult = new BigInteger(numberA).compareTo(new BigInteger(numberB));
                        }
                        if (tempResult != 0) {
                                // If a has run out and b has not, the empty segment compares
                                // lower, so "1.0" ranks below "1.0.0".
                                result = tempResult;
                                lbContinue = false;
                        }
                }
        }

        // The result is negated to sort from high to low.
        return -result;
    }
}
