/*
 * Carries a video's title, description, id and preview as a Serializable value, so it can be put
 * into intents or bundles.
 */
package cz.sylero.easy.models;

import java.io.Serializable;

public class YoutubeVideo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String title;
	public String description;
	public String youtubeID;
	public String youtubePreview;

}
