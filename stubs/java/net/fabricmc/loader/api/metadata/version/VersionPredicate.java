// Stand-in for Fabric Loader's VersionPredicate (the real loader is not served here). A predicate is
// space-separated terms that must all hold; a term is "*", a version with x/X/* wildcards ("1.20.x"), or an
// operator (=, >, >=, <, <=, ~ same major.minor, ^ same major, none meaning =) and a version.
package net.fabricmc.loader.api.metadata.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;

public final class VersionPredicate {
    private final List<Predicate<Version>> terms;

    private VersionPredicate(List<Predicate<Version>> terms) {
        this.terms = terms;
    }

    /** Throws IllegalArgumentException when a text does not parse. */
    public static Collection<VersionPredicate> parse(Collection<String> texts) {
        List<VersionPredicate> predicates = new ArrayList<>();
        for (String text : texts) {
            List<Predicate<Version>> terms = new ArrayList<>();
            for (String term : text.trim().split("\\s+")) {
                terms.add(parseTerm(term));
            }
            predicates.add(new VersionPredicate(terms));
        }
        return predicates;
    }

    public boolean test(Version version) {
        return terms.stream().allMatch(term -> term.test(version));
    }

    private static Predicate<Version> parseTerm(String term) {
        String operator = term.replaceFirst("^(>=|<=|>|<|=|~|\\^)?.*$", "$1");
        String text = term.substring(operator.length());
        String[] parts = text.split("\\.", -1);
        int fixed = 0;
        while (fixed < parts.length && !parts[fixed].matches("[xX*]")) {
            fixed++;
        }
        if (fixed < parts.length) {
            // Only trailing wildcards, and only with "=" or no operator: the fixed components must match.
            for (int i = fixed; i < parts.length; i++) {
                if (!parts[i].matches("[xX*]") || !(operator.isEmpty() || operator.equals("="))) {
                    throw new IllegalArgumentException("Unsupported wildcard in " + term);
                }
            }
            if (fixed == 0) {
                return version -> true;
            }
            Version prefix = Version.parse(String.join(".", List.of(parts).subList(0, fixed)));
            int length = fixed;
            return version -> {
                for (int i = 0; i < length; i++) {
                    if (version.component(i) != prefix.component(i)) {
                        return false;
                    }
                }
                return true;
            };
        }
        Version target = Version.parse(text);
        return switch (operator) {
            case ">=" -> version -> version.compareTo(target) >= 0;
            case "<=" -> version -> version.compareTo(target) <= 0;
            case ">" -> version -> version.compareTo(target) > 0;
            case "<" -> version -> version.compareTo(target) < 0;
            case "~" -> version -> version.compareTo(target) >= 0
                    && version.component(0) == target.component(0) && version.component(1) == target.component(1);
            case "^" -> version -> version.compareTo(target) >= 0 && version.component(0) == target.component(0);
            default -> version -> version.compareTo(target) == 0;
        };
    }
}
