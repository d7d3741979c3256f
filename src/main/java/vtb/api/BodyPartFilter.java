/*
 * Callback another mod installs through BallisticsAPI.setBodyPartFilter; returns a long per
 * target.
 */
package vtb.api;

import zombie.characters.IsoGameCharacter;

public interface BodyPartFilter {

    long missingBodyPartTypes(IsoGameCharacter target);
}
