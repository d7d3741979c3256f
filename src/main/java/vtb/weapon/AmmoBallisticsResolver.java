package vtb.weapon;

import java.util.regex.Pattern;

/** Resolves a BallisticProfile from an ammo type string by matching the
 *  normalised name against an ordered list of caliber rules. */
public final class AmmoBallisticsResolver {
    // ---- family profiles ----
    static final BallisticProfile HANDGUN = profile("handgun", 360, 0.00160, 1.0, 8.0, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 0);
    static final BallisticProfile REVOLVER = profile("magnum handgun", 435, 0.00150, 1.0, 10.2, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 0);
    static final BallisticProfile PDW = profile("PDW", 715, 0.00140, 1.0, 2.0, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 0);
    static final BallisticProfile RIMFIRE = profile("rimfire", 370, 0.00200, 1.0, 2.6, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 0);
    static final BallisticProfile INTERMED = profile("intermediate rifle", 900, 0.00100, 1.0, 4.0, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 1);
    static final BallisticProfile SUBSONIC = profile("subsonic rifle", 300, 0.00160, 1.0, 16.0, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 1);
    static final BallisticProfile FULLPOWER = profile("full-power rifle", 830, 0.00070, 1.0, 10.0, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 2);
    static final BallisticProfile ANTIMAT = profile("heavy rifle", 880, 0.00040, 1.0, 45.0, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 3);
    static final BallisticProfile BUCKSHOT = profile("shotgun", 400, 0.006, 1.0, 3.5, 9, 1.2, 0.0, 1.00, 0.0, 0.0, 0);
    static final BallisticProfile SLUG = profile("shotgun slug", 450, 0.00250, 1.0, 28.0, 1, 0.0, 0.0, 1.00, 0.0, 0.0, 1);

    private record Rule(Pattern pattern, BallisticProfile profile) {
    }

    /** Checked in order; the first matching rule wins. */
    private static final Rule[] RULES = {
            rule("slug", SLUG),
            rule("shell|shotgun|buck|gauge|(?<!\\d)(10|12|16|20)g(?![a-z])|(?<!\\d)(12|20)ga", BUCKSHOT),
            rule("50bmg|(?<!\\d)127x(99|108)|(?<!\\d)145x114|(?<!\\d)408|(?<!\\d)338", ANTIMAT),
            rule("9x39|300blk|300aac", SUBSONIC),
            rule("(?<!\\d)308(?!\\d)|762x51|762x54|7623x?54|(?<!\\d)3030|(?<!\\d)3006|"
                    + "(?<!\\d)303(?!\\d)|(?<!\\d)270(?!\\d)|300win|65creed|(?<!\\d)243(?!\\d)|"
                    + "8mm|792x57|7x57|(?<!\\d)3570|4570|(?<!\\d)458", FULLPOWER),
            // 7.62x25 is pistol-class; matched before the intermediate rule,
            // whose bare 762 would otherwise claim it.
            rule("762x25", HANDGUN),
            rule("(?<!\\d)556|(?<!\\d)223(?!\\d)|(?<!\\d)545(?!\\d)|545x39|762x39|"
                    + "58x42|68spc|65grendel|(?<!\\d)366|(?<!\\d)762(?!\\d)", INTERMED),
            // .22LR / .22 WMR / .22 Mag — rimfire.
            rule("(?<!\\d)22(lr|wmr|mag)?(?!\\d)", RIMFIRE),
            rule("57x28|46x30", PDW),
            rule("(?<!\\d)357(?!\\d)|(?<!\\d)44(?!\\d)|44mag|50ae|"
                    + "(?<!\\d)454|500sw|(?<!\\d)41mag|10mm", REVOLVER),
            rule("9mm|9x19|9x18|9x21|(?<!\\d)45(?!\\d)|acp|(?<!\\d)38(?!\\d)|40sw|"
                    + "(?<!\\d)380|762x25|(?<!\\d)32(?!\\d)|25acp", HANDGUN),
    };

    /** Profile for the ammo type string, or null when no rule matches.
     *  The name is normalised first (see {@link #normalise}). */
    public static BallisticProfile fromAmmoName(String ammoType) {
        // Null resolves to nothing; resolve then falls back on the round count and metrics.
        if (ammoType == null) return null;
        String n = normalise(ammoType);
        // Rules are tried in order with find, so a fragment can match anywhere in the normalised
        // name. Order decides overlaps: "12ga slug" hits the slug rule before the shotgun rule.
        // The digit lookarounds stop a caliber matching inside a longer number, so 308 does not
        // match inside 3080.
        for (Rule r : RULES) {
            // This returns the shared static profile, which is immutable.
            if (r.pattern.matcher(n).find()) return r.profile;
        }
        return null;
    }

    /** Resolve a profile from the ammo name, falling back to the round count
     *  and metrics when the name is unmapped. Multi-pellet profiles take the
     *  given round count and a spread clamped to [0.3, 8] degrees when set. */
    public static BallisticProfile resolve(String ammoType, int roundCount,
                                           double rifleMetric, double gaugeMetric,
                                           double pelletSpreadDeg) {
        BallisticProfile base = fromAmmoName(ammoType);
        // Fallback example: more than one round gives BUCKSHOT; rifleMetric 30 with gaugeMetric
        // 2.5 gives FULLPOWER; rifleMetric 25 gives INTERMED; anything lower gives HANDGUN.
        if (base == null) {
            if (roundCount > 1) {
                base = BUCKSHOT;
            } else if (rifleMetric >= 30.0 && gaugeMetric >= 2.5) {
                base = FULLPOWER;
            } else if (rifleMetric >= 20.0) {
                base = INTERMED;
            } else {
                base = HANDGUN;
            }
        }
        // A named single-projectile profile is replaced outright, so "9mm" with roundCount 3
        // becomes BUCKSHOT.
        if (roundCount > 1 && base.pelletCount <= 1) {
            // Multi-round ammo always uses the shotgun template.
            base = BUCKSHOT;
        }
        if (base.pelletCount > 1) {
            // A new profile is built instead of changing the shared one. For example, spread 12
            // becomes 8 and 0.1 becomes 0.3, while 0 keeps the template's value (1.2 for
            // BUCKSHOT). With roundCount 1 the template's pellet count stays.
            int pellets = roundCount > 1 ? roundCount : base.pelletCount;
            double spread = pelletSpreadDeg > 0.0 ? Math.max(0.30, Math.min(8.0, pelletSpreadDeg)) : base.pelletSpreadDeg;
            base = new BallisticProfile(base.category, base.muzzleVelocity,
                    base.drag, base.gravityScale, base.massGrams,
                    pellets, spread, base.baseSpreadMrad, base.damageMultiplier,
                    base.maxRange, base.lifetime,
                    base.penetration, base.tracer);
        }
        return base;
    }

    /** Lowercase alphanumerics, plus ':'; everything else is dropped. */
    static String normalise(String s) {
        // Dots, dashes and spaces are dropped, so ".308 Win" becomes "308win" and "5.56x45"
        // becomes "556x45".
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ':') b.append(c);
        }
        return b.toString();
    }

    private static Rule rule(String fragments, BallisticProfile profile) {
        return new Rule(Pattern.compile(fragments), profile);
    }

    private static BallisticProfile profile(String category, double velocity, double drag,
            double gravityScale, double massGrams, int pellets,
            double spreadDeg, double baseSpreadMrad, double damageMultiplier,
            double maxRange, double lifetime, int penetration) {
        // Profiles built here are never tracers.
        return new BallisticProfile(category, velocity, drag, gravityScale, massGrams,
                pellets, spreadDeg, baseSpreadMrad, damageMultiplier, maxRange,
                lifetime, penetration, false);
    }

    private AmmoBallisticsResolver() {
    }
}
