package pl.bramevex.myconf.common;

/**
 * Folds a query the way SearchProvider folds the searched columns in SQL.
 */
public class QueryNormalizer {

    public static String normalize(String query) {
        // Lowercases in the default locale and folds only these letters; others such as 'à' stay.
        // This must match SearchProvider's SQL.
        return query.toLowerCase()
                .replace('á', 'a').replace('ã', 'a').replace('â', 'a')
                .replace('é', 'e').replace('ê', 'e')
                .replace('í', 'i')
                .replace('ó', 'o').replace('õ', 'o').replace('ô', 'o')
                .replace('ú', 'u')
                .replace('ç', 'c');
    }
}
