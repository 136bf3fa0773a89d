package net.renleza.runtime;

/** Comparació de versions amb punts ({@code 2.0.1}), part per part. */
final class Version {

    private Version() {
    }

    /** Cert si {@code actual >= minimum}; una part que falta compta com a 0 ({@code 2.0} = {@code 2.0.0}). */
    static boolean atLeast(String actual, String minimum) {
        String[] a = actual.trim().split("\\.");
        String[] m = minimum.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, m.length); i++) {
            long x = part(a, i);
            long y = part(m, i);
            if (x != y) {
                return x > y;
            }
        }
        return true;
    }

    /** Les xifres inicials de la part {@code i}; sense xifres, o sense part, 0. */
    private static long part(String[] parts, int i) {
        String s = i < parts.length ? parts[i].trim() : "";
        int end = 0;
        while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }
}
