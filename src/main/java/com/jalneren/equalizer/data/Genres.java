/*
 * Builds a fixed, read-only table that maps lowercase genre names to preset numbers, filled once
 * when the class loads. Lookups must match a key exactly, so case, hyphens and spacing matter:
 * "hip hop" and "hip-hop" are both listed, and "progressive" gives 3 while "progressive rock"
 * gives 10. A name put twice keeps the value of its last put, and no key maps to 1 or 4.
 */
package com.jalneren.equalizer.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Genres {
	/**
	   * Known genre names and the preset number each one maps to.
	   */
	  public static final Map<String, Integer> MUSIC_GENRES = createMap();

	  private static Map<String, Integer> createMap() {
	    // A HashMap keeps no insertion order, so iteration does not follow the groups below. Group
	    // values are: classical 2, dance and electronic 3, folk 5, metal 6, hip-hop and rap 7,
	    // jazz and blues 8, pop 9, rock 10, latin 11.
	    Map<String, Integer> result = new HashMap<String, Integer>();

	    // Here is the list of Classical genres.
	    result.put("classical", 2);
	    result.put("opera", 2);
	    result.put("symphonic", 2);
	    result.put("symphony", 2);
	    // Here is the list of Dance genres.
	    result.put("dance", 3);
	    result.put("electronic", 3);
	    result.put("ambient", 3);
	    result.put("electronica", 3);
	    result.put("big beat", 3);
	    result.put("dubstep", 3);
	    result.put("electroclash", 3);
	    result.put("folktronica", 3);
	    result.put("darkcore", 3);
	    result.put("electro", 3);
	    result.put("eurodance", 3);
	    result.put("gabba", 3);
	    result.put("goa trance", 3);
	    result.put("trance", 3);
	    result.put("house", 3);
	    result.put("techno", 3);
	    result.put("hi-nrg", 3);
	    result.put("acid", 3);
	    result.put("idm", 3);
	    result.put("euro", 3);
	    // Only the bare word maps to dance; "progressive folk" and "progressive rock" are separate
	    // keys with their own values.
	    result.put("progressive", 3);
	    result.put("tech", 3);
	    result.put("uplifting", 3);
	    result.put("rave", 3);
	    result.put("trip hop", 3);
	    result.put("downtempo", 3);
	    result.put("glitch", 3);
	    result.put("industrial", 3);
	    // Here is the list of Folk genres.
	    result.put("folk", 5);
	    result.put("indie folk", 5);
	    result.put("neofolk", 5);
	    result.put("anti-folk", 5);
	    result.put("turbo-folk", 5);
	    result.put("progressive folk", 5);
	    // Here is the list of Metal genres.
	    result.put("heavy metal", 6);
	    result.put("metal", 6);
	    result.put("gothic", 6);
	    result.put("death", 6);
	    result.put("death metal", 6);
	    result.put("sludge", 6);
	    result.put("speed", 6);
	    result.put("black", 6);
	    result.put("black metal", 6);
	    result.put("gothic metal", 6);
	    // Repeats a key already put above with the same value, so the map is unchanged.
	    result.put("death metal", 6);
	    result.put("thrash", 6);
	    result.put("metalcore", 6);
	    result.put("doom", 6);
	    result.put("doom metal", 6);
	    // Hip-Hop/Rap genres list.
	    result.put("hip hop", 7);
	    result.put("hip-hop", 7);
	    result.put("alternative hip hop", 7);
	    result.put("latin hip hop", 7);
	    // These are styles
	    result.put("east coast hip hop", 7);
	    result.put("west coast hip hop", 7);
	    result.put("southern hip hop", 7);
	    result.put("political hip hop", 7);
	    result.put("midwest hip hop", 7);
	    result.put("crunk", 7);
	    result.put("hip hop/rap", 7);
	    result.put("rap", 7);
	    result.put("latin rap", 7);
	    result.put("chicano rap", 7);
	    result.put("gangsta", 7);
	    // Rap crossover names sit under 7 even when they contain rock or metal.
	    result.put("rap metal", 7);
	    result.put("rap rock", 7);
	    result.put("rapcore", 7);
	    result.put("turntablism", 7);
	    result.put("hyphy", 7);
	    result.put("horrorcore", 7);
	    result.put("dirty rap", 7);
	    result.put("miami bass", 7);
	    result.put("grime", 7);
	    result.put("g-funk", 7);
	    // Here is the list of Jazz/Blues styles
	    result.put("jazz", 8);
	    result.put("acid jazz", 8);
	    result.put("avant-garde jazz", 8);
	    result.put("asian american jazz", 8);
	    result.put("dixieland", 8);
	    result.put("calypso", 8);
	    result.put("bebop", 8);
	    result.put("big band", 8);
	    result.put("gypsy", 8);
	    result.put("latin jazz", 8);
	    result.put("mainstream jazz", 8);
	    result.put("m-base", 8);
	    result.put("hard bop", 8);
	    result.put("nu jazz", 8);
	    // Soul is grouped with jazz and blues, so it maps to 8.
	    result.put("soul", 8);
	    result.put("swing", 8);
	    result.put("trad", 8);
	    result.put("vocal jazz", 8);
	    result.put("west coast jazz", 8);
	    // This key maps to 8, unlike the plain "rap" key, which maps to 7.
	    result.put("jazz rap", 8);
	    result.put("jazz fusion", 8);
	    // Blues styles.
	    result.put("blues", 8);
	    result.put("jazz funk", 8);
	    // Pop music genres list
	    result.put("pop", 9);
	    result.put("country pop", 9);
	    result.put("dance-pop", 9);
	    result.put("europop", 9);
	    result.put("electropop", 9);
	    result.put("eurobeat", 9);
	    result.put("disco polo", 9);
	    result.put("jangle pop", 9);
	    result.put("latin pop", 9);
	    result.put("mexican pop", 9);
	    result.put("nederpop", 9);
	    result.put("noise pop", 9);
	    result.put("pop rap", 9);
	    result.put("sunshine pop", 9);
	    result.put("surf pop", 9);
	    result.put("synth pop", 9);
	    result.put("teen pop", 9);
	    result.put("traditional pop", 9);
	    result.put("vispop", 9);
	    result.put("wonky pop", 9);
	    // Rock styles list
	    result.put("rock", 10);
	    result.put("alternative", 10);
	    result.put("alternative rock", 10);
	    // Filed with rock, so "indie pop" maps to 10 while "pop" maps to 9.
	    result.put("indie pop", 10);
	    result.put("general rock", 10);
	    result.put("classic rock", 10);
	    result.put("indie rock", 10);
	    result.put("industrial rock", 10);
	    result.put("grunge", 10);
	    result.put("garage", 10);
	    result.put("garage rock", 10);
	    result.put("hard rock", 10);
	    result.put("folk rock", 10);
	    result.put("christian rock", 10);
	    result.put("pop rock", 10);
	    result.put("new wave", 10);
	    result.put("j-rock", 10);
	    result.put("punk", 10);
	    result.put("punk rock", 10);
	    result.put("progressive rock", 10);
	    // Also maps to 10, even though the name contains pop.
	    result.put("power pop", 10);
	    result.put("rock and roll", 10);
	    result.put("soft rock", 10);
	    result.put("southern rock", 10);
	    result.put("surf rock", 10);
	    result.put("emo", 10);
	    // Latin genres list
	    result.put("latin", 11);
	    result.put("bachata", 11);
	    result.put("bossa nova", 11);
	    result.put("samba", 11);
	    result.put("mambo", 11);
	    // "calypso" was put with 8 in the jazz group; this later put replaces it, so lookups
	    // return 11.
	    result.put("calypso", 11);
	    result.put("merengue", 11);
	    result.put("cumbia", 11);
	    result.put("kompa", 11);
	    result.put("rock en espa\ufffdol", 11);
	    result.put("soca", 11);
	    result.put("son", 11);
	    result.put("tejano", 11);
	    result.put("tex-mex", 11);
	    result.put("salsa", 11);
	    result.put("latin music", 11);
	    result.put("tropical", 11);
	    result.put("ranchera", 11);
	    result.put("chutney", 11);
	    result.put("tropicalismo", 11);
	    result.put("reggaeton", 11);
	    result.put("zoulk", 11);
	    // Only the read-only wrapper is published; the backing HashMap cannot be reached outside
	    // this method.
	    return Collections.unmodifiableMap(result);
	  }
}
