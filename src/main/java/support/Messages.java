package support;

public final class Messages {

    public static String concat(String first, String second) {
        return first + second;
    }
}
