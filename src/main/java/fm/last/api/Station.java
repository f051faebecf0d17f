package fm.last.api;

import java.io.Serializable;

/**
 * A station of music.
 */
public class Station implements Serializable {
	
	/**
	 * A station of music.
	 * @param name The station's name.
	 * @param url The URL of the station.
	 */
	public Station(String name, String type, String url, String supportsDiscovery) {
		this.name = name;
		this.type = type;
		this.url = url;
		// Discovery support is kept as text and never parsed here.
		this.supportsDiscovery = supportsDiscovery;
	}

	/**
	 * Keep this fixed, or stations serialized earlier will fail to deserialize.
	 */
	private static final long serialVersionUID = 1499806102972292532L;
	
	private String supportsDiscovery;

	private String name;
	private String url;
	private String type;

	public String getName() {
		return name;
	}

	public String getSupportsDiscovery() {
		return supportsDiscovery;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return The url of the station.
	 */
	public String getUrl() {
		return url;
	}
}
