/*
 * Static helpers that take the last segment or the extension of a path string, and map a
 * UniversalElement's extension to a FileExplorerConnectiveActivity.MediaType. The web view uses
 * the media check to decide whether a link is played through the activity and whether the photo
 * buttons are shown.
 */
package valrevio.fileexplorer;

import valrevio.fileexplorer.zeroservice.UniversalElement;

public class GlobalUtilities
{
	/**
	 * The returned name keeps its leading slash, so "/a/b.txt" gives "/b.txt". A path with no
	 * slash, or whose only slash is at index 0, comes back unchanged.
	 */
	public static String getFilename(String path)
	{

		int nSlashPos = path.lastIndexOf("/");
		String filename = path;
		if (nSlashPos > 0)
			filename = path.substring(nSlashPos);

		return filename;
	}
	/**
	 * The extension includes the dot and is taken from the last dot anywhere in the string, so
	 * "movie.tar.mp4" gives ".mp4". With no dot, or a dot only at index 0 as in ".hidden", the
	 * result is an empty string.
	 */
	public static String getExtension(String path)
	{
		String extension = "";
		int nExtensionPos = path.lastIndexOf(".");
		
		if (nExtensionPos > 0)
			extension = path.substring(nExtensionPos);
		
		return extension;
	}
	/**
	 * Only elements of type TYPE_FILE are classified; every other type stays MEDIA_UNKONW.
	 * Matching ignores case on the dotted extension, so "Song.MP3" gives ".MP3" and MEDIA_AUDIO.
	 * An extension not in the chain also stays MEDIA_UNKONW.
	 */
	public static FileExplorerConnectiveActivity.MediaType getMediaType(UniversalElement element)
	{
		FileExplorerConnectiveActivity.MediaType result = FileExplorerConnectiveActivity.MediaType.MEDIA_UNKONW;
		if (element.type == UniversalElement.ElementType.TYPE_FILE)
		{
			String extension = getExtension(element.path);
			if (extension.length() > 0)
			{
				if (extension.equalsIgnoreCase(".jpg") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_PHOTO;
				}
				else if (extension.equalsIgnoreCase(".jpeg") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_PHOTO;
				}
				else if (extension.equalsIgnoreCase(".png") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_PHOTO;
				}
				else if (extension.equalsIgnoreCase(".avi") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_VIDEO;
				}
				else if (extension.equalsIgnoreCase(".mp4") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_VIDEO;
				}
				else if (extension.equalsIgnoreCase(".mov") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_VIDEO;
				}
				else if (extension.equalsIgnoreCase(".wmv") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_VIDEO;
				}
				else if (extension.equalsIgnoreCase(".3gp") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_VIDEO;
				}
				else if (extension.equalsIgnoreCase(".flv") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_VIDEO;
				}
				else if (extension.equalsIgnoreCase(".mp3") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_AUDIO;
				}
				else if (extension.equalsIgnoreCase(".ogg") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_AUDIO;
				}
				else if (extension.equalsIgnoreCase(".aac") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_AUDIO;
				}
				else if (extension.equalsIgnoreCase(".flac") == true)
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_AUDIO;
				}
				else if (extension.equalsIgnoreCase(".zip") == true )
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_ZIP;
				}
				else if (extension.equalsIgnoreCase(".rar") == true )
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_RAR;
				}
				else if (extension.equalsIgnoreCase(".pdf") == true )
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_PDF;
				}
				else if (extension.equalsIgnoreCase(".apk") == true )
				{
					result = FileExplorerConnectiveActivity.MediaType.MEDIA_APK ;
				}
			}
		}
		return result;
	}
}
