/*
 * Holds one article or blog post as an ORMLite row keyed by guid. The sync code fills it from
 * server JSON with Gson and marks blog posts through isBlog.
 */
package cz.sylero.easy.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Article {

	/**
	 * The id comes from the server and is the primary key; it is also the id passed to the
	 * per-article detail request.
	 */
	@DatabaseField(id = true)
	public int guid;
	
	@DatabaseField
	public boolean isBlog;
	
	@DatabaseField
	public boolean isFeatured;
	
	@DatabaseField
	public String title;
	
	@DatabaseField
	public long timeTag;
	
	@DatabaseField
	public String thumbnailURL;
	
	@DatabaseField
	public String author;
	
	@DatabaseField
	public String authorThumbnailURL;
	
	@DatabaseField
	public Date releaseDate;
	
	@DatabaseField
	public String perex;
	
	@DatabaseField
	public String content;
	
	@DatabaseField
	public String previewURL;
	
	@DatabaseField
	public String shareURL;
	
	@DatabaseField
	public String widgetURL;
	
}
