/*
 * Supplies map tile URLs for a tile server queried by bounding box: each tile's x, y and zoom
 * become its west, south, east and north edges in degrees, joined with %2C, the URL-encoded comma,
 * and appended to baseUrl.
 */
package com.torlenex.android.altimeter;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class BboxTileProvider extends UrlTileProvider {
	private String baseUrl;
	
	public BboxTileProvider(int width, int height, String baseUrl) {
		super(width, height);
		this.baseUrl = baseUrl;
		
	}

	@Override
	public URL getTileUrl(int x, int y, int zoom) {
		URL url = null;
		try {
			// Row y + 1 gives the south edge because tile rows count downward from the north.
			url = new URL(baseUrl + AltimeterUtils.tileToLongitude(x, zoom) +
					 "%2C" +
			         AltimeterUtils.tileToLatitude(y+1, zoom) +
			         "%2C"
			         + AltimeterUtils.tileToLongitude(x+1, zoom) +
			         "%2C"
			         + AltimeterUtils.tileToLatitude(y, zoom));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Null when the built string is not a valid URL.
		return url;
	}

}
