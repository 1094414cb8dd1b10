/*
 * Builds the API endpoint URLs: a single article or blog post by id, article or blog lists by
 * page, and extra content by mark.
 */
package cz.sylero.easy.sync;

public class EasyUrlHelper {

	public static String getArticleUrl(int articleId, boolean isBlog) {
		return isBlog ? "http://periodical.example/api/1/blog/"+articleId : "http://periodical.example/api/1/article/"+articleId;
	}

	public static String getArticlesUrl(int page, boolean isBlogs) {
		return isBlogs ? "http://periodical.example/api/1/blogs/"+page : "http://periodical.example/api/1/articles/"+page;
	}

	public static String getExtraUrl(String mark) {
		return "http://periodical.example/api/1/extra/"+mark;
	}

}
