/*
 * Builds candidate relative session paths for a test from its TestMetadata, one strategy per
 * package-level method, each returning an empty Optional when a name it needs is null. Most
 * strategies start with a base folder taken from the text after "vbank:" in the tag name, then add
 * a sanitized, truncated form of the feature and test names, often camel-cased and followed by a
 * hash. pathOnTag and pathOnMetadata wrap their result with PathInfo.validPath; the others use
 * PathInfo.invalidPath. pathOnMetadata takes the deepest chain: it strips the feature prefix from
 * the scene, deburrs and kebab-cases both names, and appends an MD5 of the untruncated forms.
 */
package com.rensatec.arch.qe.vbank.sessionpath;

import com.rensatec.arch.qe.vbank.TestMetadata;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.text.CaseUtils;

/**
 * Utility class with methods that generate paths of different creation
 * strategies
 */
class SessionPaths {

    /**
     * Maximum lengths applied after character replacement; NORMALIZE_TRIM_SIZE caps both
     * kebab-cased workspace segments and the as-is test name.
     */
    static final int FEATURE_NAME_LIMIT = 70;
    static final int TEST_NAME_LIMIT = 150;
    static final int NORMALIZE_TRIM_SIZE = 128;

    /**
     * Tag prefixes searched for by getBasePath; both go to String.split, so they are read as
     * regular expressions, which works here because neither holds a regex metacharacter.
     */
    static private final String VB_FOLDER_TAG_KEY = "vbank-folder:";
    static final String VB_KEY = "vbank:";

    /**
     * Joins the camel-cased name to its hash; the default " " is what makes CaseUtils split the
     * replaced name into words.
     */
    protected static final String REPLACING_CHARACTER = "-";
    private static final String DEFAULT_REPLACING_CHARACTER = " ";

    private SessionPaths() {
    }

    /**
     * Uses a null default, so a tag without the folder key yields an empty Optional rather than an
     * empty base path.
     */
    static Optional<PathInfo> pathOnTag(TestMetadata metadata) {

        if (metadata.tagName() == null) return Optional.empty();

        return Optional.ofNullable(getBasePath(metadata.tagName(), VB_FOLDER_TAG_KEY, null)).map(PathInfo::validPath);
    }

    static Optional<PathInfo> pathOnDefault(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        // Example: feature "Login", test "User logs in" gives base + "Login" + "UserLogsIn" + "-"
        // + the 64-character lowercase SHA-256 hex of "User logs in".
        String path = getBasePath(metadata) +
                CaseUtils.toCamelCase(getNameSubstring(metadata.featureName(), FEATURE_NAME_LIMIT, DEFAULT_REPLACING_CHARACTER), true) +
                CaseUtils.toCamelCase(getNameSubstring(metadata.testName(), TEST_NAME_LIMIT, DEFAULT_REPLACING_CHARACTER), true) +
                REPLACING_CHARACTER +
                calculateHashFromTestName(metadata.testName());

        return Optional.of(PathInfo.invalidPath(path));
    }

    static Optional<PathInfo> pathOnDefaultDefective(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        // The feature name is appended raw, with no character replacement, truncation or
        // camel-casing.
        String path = getBasePath(metadata) +
                (metadata.featureName() == null ? "" : metadata.featureName()) +
                CaseUtils.toCamelCase(getNameSubstring(metadata.testName(), TEST_NAME_LIMIT, DEFAULT_REPLACING_CHARACTER), true) +
                REPLACING_CHARACTER +
                calculateHashFromTestName(metadata.testName());

        return Optional.of(PathInfo.invalidPath(path));
    }

    static Optional<PathInfo> pathOnDefaultWithoutFeatureName(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        String path = getBasePath(metadata) +
                CaseUtils.toCamelCase(getNameSubstring(metadata.testName(), TEST_NAME_LIMIT, DEFAULT_REPLACING_CHARACTER), true) +
                REPLACING_CHARACTER +
                calculateHashFromTestName(metadata.testName());

        return Optional.of(PathInfo.invalidPath(path));

    }

    static Optional<PathInfo> pathOnDefaultWithoutFeatureNameAndEmptyReplaceChar(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        // With an empty replacement, non-word characters are removed instead of becoming word
        // breaks, so "User logs-in" gives "Userlogsin" because CaseUtils lowercases everything but
        // the first letter.
        String path = getBasePath(metadata) +
                CaseUtils.toCamelCase(getNameSubstring(metadata.testName(), TEST_NAME_LIMIT, ""), true) +
                REPLACING_CHARACTER +
                calculateHashFromTestName(metadata.testName());

        return Optional.of(PathInfo.invalidPath(path));

    }

    static Optional<PathInfo> pathOnMetadata(TestMetadata metadata) {

        // Both names are required because extractFeature dereferences them.
        if (metadata.testName() == null || metadata.featureName() == null) return Optional.empty();

        String path = getBasePath(metadata) +
                getWorkspacePath(metadata.featureName(), metadata.testName());

        return Optional.of(PathInfo.validPath(path));

    }

    static Optional<PathInfo> pathOnMetadataFirstAttempt(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        // A null feature name adds nothing, not even the "_" suffix, since getNameSubstring
        // returns "" before postChar is appended.
        String path = getBasePath(metadata) +
                getNameSubstring(metadata.featureName(), FEATURE_NAME_LIMIT, "-", "_") +
                getNameSubstring(metadata.testName(), TEST_NAME_LIMIT, "-");

        return Optional.of(PathInfo.invalidPath(path));
    }

    static Optional<PathInfo> pathOnMetadataWithoutFeatureName(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        String path = getBasePath(metadata) +
                getNameSubstring(metadata.testName(), TEST_NAME_LIMIT, "-");

        return Optional.of(PathInfo.invalidPath(path));
    }

    static Optional<PathInfo> pathOnTestNameCamelCaseWithoutHashNorFeatureName(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        String path = getBasePath(metadata) +
                CaseUtils.toCamelCase(getNameSubstring(metadata.testName().trim(), TEST_NAME_LIMIT, DEFAULT_REPLACING_CHARACTER).trim(), true);

        return Optional.of(PathInfo.invalidPath(path));
    }

    static Optional<PathInfo> pathOnTestNameAsIs(TestMetadata metadata) {

        if (metadata.testName() == null) return Optional.empty();

        // No base path here: only the trimmed test name with non-word characters turned into "-",
        // cut to 128 characters.
        String path = getNameSubstring(metadata.testName().trim(), NORMALIZE_TRIM_SIZE, "-");

        return Optional.of(PathInfo.invalidPath(path));
    }

    private static String getBasePath(TestMetadata metadata) {

        return getBasePath(metadata.tagName(), VB_KEY, "");
    }

    private static String getBasePath(String tagName, String key, String defaultValue) {

        if (tagName == null) return defaultValue;

        String[] parts = tagName.split(key);

        return parts.length > 1 ? parts[1] + File.separator : defaultValue;
    }

    private static String getNameSubstring(String name, int limit, String replacingCharacter) {

        return getNameSubstring(name, limit, replacingCharacter, "");
    }

    private static String getNameSubstring(String name, int limit, String replacingCharacter, String postChar) {

        if (name == null) return "";

        // The regex \w covers only ASCII letters, digits and "_", so spaces, punctuation and
        // accented letters are all replaced. Truncation happens afterwards, so an empty
        // replacement can leave more of the original name within the limit.
        String proName = name.replaceAll("[^\\w]", replacingCharacter);

        int nameSize = Math.min(proName.length(), limit);
        String finalName = proName.substring(0, nameSize);

        return finalName + postChar;
    }

    private static String calculateHashFromTestName(String testName) {

        return Hashing.sha256()
                .hashString(testName, StandardCharsets.UTF_8)
                .toString();
    }

    private static String getWorkspacePath(String featureName, String sceneName) {

        String processedFeatureName = normalizeString(featureName, true);
        // The scene name loses its leading feature name before normalizing, so the feature is not
        // repeated in both path segments.
        String processedSceneName = normalizeString(extractFeature(sceneName, featureName), true) +
                "_" +
                getWorkspaceHash(featureName, sceneName);

        return processedFeatureName + File.separator + processedSceneName;
    }

    private static String getWorkspaceHash(String featureName, String sceneName) {

        // Hashes the untruncated normalized names, so two names that differ only beyond 128
        // characters still get different suffixes.
        String processedFeatureName = normalizeString(featureName);

        String processedSceneName = normalizeString(extractFeature(sceneName, featureName));

        String fullWorkspacePath = processedFeatureName + File.separator + processedSceneName;

        return hashIt(fullWorkspacePath);
    }

    /**
     * The prefix test ignores whitespace and case, but the cut removes feature.length() characters
     * of the original scene. Example: scene "Crédito Fácil pago" and feature "Crédito Fácil" (13
     * characters) leave " pago".
     */
    private static String extractFeature(String scene, String feature) {

        String sceneCompare = scene.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        String featureCompare = feature.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);

        if (sceneCompare.startsWith(featureCompare)) {
            int featureLen = feature.length();
            return scene.substring(featureLen);
        }

        return scene;
    }

    private static String normalizeString(String text) {

        return normalizeString(text, false);
    }

    /**
     * Continuing the example, "Crédito Fácil" becomes "credito-facil" and " pago" becomes "pago",
     * giving "credito-facil" + separator + "pago_" + the MD5 hex of the untrimmed "credito-facil"
     * + separator + "pago".
     */
    private static String normalizeString(String text, boolean trimIt) {

        String result = kebabCase(deburr(text));

        if (trimIt) {
            int maxSize = Math.min(result.length(), SessionPaths.NORMALIZE_TRIM_SIZE);
            result = result.substring(0, maxSize);
        }

        return result;
    }

    /**
     * Lookup table used by deburr. Characters not listed pass through unchanged, and kebabCase
     * later drops them.
     */
    private static final Map<Character, Character> charMap = new ImmutableMap.Builder<Character, Character>()
            // lower case
            .put('ç', 'c')
            .put('ñ', 'n')
            .put('á', 'a')
            .put('à', 'a')
            .put('â', 'a')
            .put('ä', 'a')
            .put('é', 'e')
            .put('è', 'e')
            .put('ê', 'e')
            .put('ë', 'e')
            .put('í', 'i')
            .put('ì', 'i')
            .put('î', 'i')
            .put('ï', 'i')
            .put('ó', 'o')
            .put('ò', 'o')
            .put('ô', 'o')
            .put('ö', 'o')
            .put('ú', 'u')
            .put('ù', 'u')
            .put('û', 'u')
            .put('ü', 'u')
            // upper case
            .put('Ç', 'C')
            .put('Ñ', 'N')
            .put('Á', 'A')
            .put('À', 'A')
            .put('Â', 'A')
            .put('Ä', 'A')
            .put('É', 'E')
            .put('È', 'E')
            .put('Ê', 'E')
            .put('Ë', 'E')
            .put('Í', 'I')
            .put('Ì', 'I')
            .put('Î', 'I')
            .put('Ï', 'I')
            .put('Ó', 'O')
            .put('Ò', 'O')
            .put('Ô', 'O')
            .put('Ö', 'O')
            .put('Ú', 'U')
            .put('Ù', 'U')
            .put('Û', 'U')
            .put('Ü', 'U')
            .build();

    /**
     * Replaces one char for one char, so the output always has the input's length.
     */
    private static String deburr(String input) {
        char[] deburred = new char[input.length()];

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Check if the character needs to be replaced
            deburred[i] = charMap.getOrDefault(c, c);
        }

        return new String(deburred);
    }

    private static String kebabCase(String input) {
        // Tokens are runs of two or more capitals, lowercase runs with optional leading capitals,
        // or digit runs. "loginPage 2FA" gives "login-page-2-fa". A lone capital, as in "Test A",
        // matches nothing and is dropped, as are underscores and any non-ASCII letters.
        java.util.regex.Pattern pattern = Pattern.compile("([A-Z]{2,}|[A-Z]*[a-z]+|[0-9]+)");

        Matcher matcher = pattern.matcher(input);

        List<String> matched = new ArrayList<>();
        while (matcher.find()) {
            matched.add(matcher.group(0));
        }

        return matched.stream()
                .map(String::toLowerCase)
                .collect(Collectors.joining("-"));
    }

    /**
     * SneakyThrows lets the checked NoSuchAlgorithmException from getInstance escape without a
     * throws clause.
     */
    @SneakyThrows
    private static String hashIt(String text) {

        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes() uses the platform default charset, so non-ASCII input can hash differently
        // across machines; normalized input here is ASCII letters, digits and separators.
        md.update(text.getBytes());

        byte[] output = md.digest();

        return bytesToHex(output);
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        StringBuilder buf = new StringBuilder();

        for (byte currentByte : bytes) {
            // Masking with 0x0f undoes sign extension of negative bytes: byte -1 shifts to -1, and
            // the mask gives 15, which is 'f'. The 16-byte MD5 digest therefore becomes 32
            // lowercase hex characters.
            buf.append(hexDigit[(currentByte >> 4) & 0x0f]);
            buf.append(hexDigit[currentByte & 0x0f]);
        }
        return buf.toString();
    }
}
