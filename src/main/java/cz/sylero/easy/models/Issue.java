/*
 * Stores a magazine issue as an ORMLite row and maps its guid to files on external storage: a
 * per-issue directory holding the PDF and a thumbnail PNG. isDownloaded combines file existence
 * with the stored isDownloading flag, so a file that is still being written is not reported as
 * ready.
 */
package cz.sylero.easy.models;

import android.net.Uri;
import android.os.Environment;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.Date;

public class Issue {
	
	@DatabaseField(id = true)
	public int guid;
	
	@DatabaseField
	public Date releaseDate;

	@DatabaseField
	public String title;
	
	@DatabaseField
	public String thumbnailURL;
	
	@DatabaseField
	public String previewURL;
	
	@DatabaseField
	public String contentURL;
	
	@DatabaseField
	public long timeTag;
	
	@DatabaseField
	public boolean isDownloading;
	
	Issue() {}
	
	public Uri getPdf() {
		return Issue.getPdf(guid);
	}
	
	
	/**
	 * Creates the directory on every call, so callers that build file paths from it always get a
	 * place to write; mkdirs does nothing if the directory already exists.
	 */
	public static String getDir(int id) {
		String path = Environment.getExternalStorageDirectory()+File.separator+"Android/data/cz.sylero/easy_"+id;
		
		File dir = new File(path);
		dir.mkdirs();
		
		return path;
	}
	
	public static Uri getPdf(int id) {
		String path = Issue.getDir(id)+File.separator+"easy_"+id+".pdf";
		return Uri.parse(path);
	}
	
	public static Uri getThumbnail(int id) {
		String path = Issue.getDir(id)+File.separator+"thumbnail_"+id+".png";
		return Uri.parse(path);
	}
	
	
	public Uri getThumbnail() {
		return Issue.getThumbnail(guid);
	}
	
	
	/**
	 * The Uri is parsed from a plain path, so its string gives back that file path.
	 */
	public boolean isDownloaded() {
		String url = getPdf().toString();
		File file = new File(url);
		boolean exists = file.exists();
		
		return (exists && !isDownloading);
	}
	
	public boolean isThumbnailDownloaded() {
		String url = getThumbnail().toString();
		File file = new File(url);
		
		return file.exists();
	}

}
