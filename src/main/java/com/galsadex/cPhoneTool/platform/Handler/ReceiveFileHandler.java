/*
 * Registers a received picture, video or music file with the media store, then returns an empty
 * file response. doCmd chooses the path by sub-command. Pictures and videos get a row built by
 * hand and inserted into MediaStore. Music instead triggers a media-scanner broadcast for every
 * .mp3 under the external Music folder, and saveMediaMusicEntry is not used. The values field is
 * shared by the save methods: each fills it inside a try and inserts it after the catch. The
 * FileBuilder is created once and reused across calls.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.FileBuilder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;
import java.io.IOException;

import org.farng.mp3.MP3File;
import org.farng.mp3.TagException;
import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.ID3v1;
import org.farng.mp3.lyrics3.AbstractLyrics3;

/**
 * Receive the picture、file、audio、video... files 
 * 
 * */

public class ReceiveFileHandler extends BaseHandler implements FactoryHandler {
	
	public static final String TAG = "ReceiveFileHandler";
	/**
	 * These sub-command ids are compared for equality with InputParam.subCmdId; any other positive
	 * id registers nothing.
	 */
	protected final static int SUBCMD_FILE_PIC		=	0x7FFFF100;
	protected final static int SUBCMD_FILE_MUSIC	=	0x7FFFF200;
	protected final static int SUBCMD_FILE_VIDEO	=	0x7FFFF400;

	/**
	 * Written by each save method just before its insert, and read by that insert.
	 */
	private ContentValues values;
	private FileBuilder fb;
	/**
	 * Filled by saveMediaMusicEntry from ID3 tags, with per-field defaults.
	 */
	private String Artist;
	private String Album;
	private String title;
	public ReceiveFileHandler(Context mContext){
		this.mContext = mContext;
		fb = new FileBuilder();
	}
	
	public Uri saveMediaPictureEntry(String imagePath) {
		try{
	        File f = new File(imagePath);
	        File parent = f.getParentFile();
	        // The bucket id is the hash of the lowercased parent path, so files in one folder
	        // share a bucket; /sdcard/DCIM/x.jpg and /sdcard/DCIM/y.jpg get the same id.
	        String path = parent.toString().toLowerCase();
	        String name = f.getName();
			values = new ContentValues();
	        values.put(MediaStore.Images.ImageColumns.TITLE, name);        
	        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
	        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, name);
	        // DATE_ADDED and DATE_MODIFIED are in seconds, hence the / 1000, while DATE_TAKEN
	        // stays in milliseconds.
	        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, f.lastModified() / 1000);
	        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, f.lastModified());
	        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, f.lastModified() / 1000);
	        // Every picture is recorded as image/jpeg with normal orientation, whatever the file
	        // holds.
	        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
	        values.put(MediaStore.Images.ImageColumns.ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
	        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
	        values.put("_size", f.length());
	        values.put("_data", imagePath);
		}catch(Exception e){
			e.printStackTrace();
		}
       
        return mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	
	public Uri saveMediaMusicEntry(String audioPath){
		try {
			// The player is prepared only so that getDuration can supply the DURATION column; it
			// is released once the row is filled.
			android.media.MediaPlayer mp = new android.media.MediaPlayer();
			try {
				mp.setDataSource(audioPath);
				mp.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				MP3File file = new MP3File(audioPath);
				if (file != null)
				{
					//get ID3v2 tag 
					AbstractID3v2 id3v2 = file.getID3v2Tag();
					//get ID3v1 tag
					ID3v1 id3v1 = file.getID3v1Tag();
					
					//get the artist、album、title from ID3v2 or ID3v1
					if (id3v2 != null)
					{
						// ID3v2 fields take precedence, and ID3v1 is read only when no ID3v2 tag
						// exists. A missing or empty field then falls back on its own,
						// independently of the others.
						title = id3v2.getSongTitle();
						Album = id3v2.getAlbumTitle();
						Artist = id3v2.getLeadArtist();
						
						//if title is null ,use "<unknow>" as default
						if(title == null || title.equals(""))
						{
							title = "<unknow>";
						}
						
						//if album is null ,use folder as default
						if(Album == null || Album.equals(""))
						{
							// The album falls back to the lowercased name of the file's folder.
							// For /sdcard/Music/Rock/song.mp3, path is /sdcard/Music/Rock, whose
							// last '/' is at index 13, so substring(14, 18) gives "Rock" and then
							// "rock".
							String path = audioPath.substring(0,audioPath.lastIndexOf("/"));
							Album = audioPath.substring((path.lastIndexOf("/")+1),path.length()).toLowerCase();
						}
						
						//if artist is null ,use "<unknow>" as default
						if(Artist == null || Artist.equals(""))
						{
							Artist = "<unknow>";
						}
					}
					else
					{
						//a file with neither tag takes the defaults below
						title = id3v1 == null ? null : id3v1.getSongTitle();
						Album = id3v1 == null ? null : id3v1.getAlbumTitle();
						Artist = id3v1 == null ? null : id3v1.getLeadArtist();
											
						//if title is null ,use "<unknow>" as default
						if(title == null || title.equals(""))
						{
							title = "<unknow>";
						}
						
						//if album is null ,use folder as default
						if(Album == null || Album.equals(""))
						{
							String path = audioPath.substring(0,audioPath.lastIndexOf("/"));
							Album = audioPath.substring((path.lastIndexOf("/")+1),path.length()).toLowerCase();
						}
						
						//if artist is null ,use "<unknow>" as default
						if(Artist == null || Artist.equals(""))
						{
							Artist = "<unknow>";
						}
					}
					
					//get Lyrics3 Tag
					AbstractLyrics3 lrc3Tag = file.getLyrics3Tag();
					if (lrc3Tag != null)
					{
						// The lyrics are only printed to standard output and are not put into the
						// row.
						String lyrics = lrc3Tag.getSongLyric();
						System.out.println(lyrics);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TagException e) {
				e.printStackTrace();
			}

			String duration = String.valueOf(mp.getDuration());
			values = new ContentValues();
			
			//insert information into values
			values.put(Audio.Media.TITLE, title);
			values.put(Audio.Media.DISPLAY_NAME,title);
			// Stored as a decimal string of milliseconds, as returned by MediaPlayer.getDuration.
			values.put(Audio.Media.DURATION,duration);
			values.put(Audio.Media.ARTIST,Artist);
			values.put(Audio.Media.ALBUM, Album);
			values.put(Audio.Media.YEAR,"<unknow>");
			//only support "audio/mpeg"
			values.put(Audio.Media.MIME_TYPE, "audio/mpeg");
			// The path's hash is used as the row id, so the same path always yields the same id.
			values.put(Audio.Media._ID, audioPath.hashCode());
			values.put(Audio.Media.DATA,audioPath);
			
			File f = new File(audioPath);
			values.put(Audio.Media.SIZE, String.valueOf(f.length()));	
			
			mp.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mContext.getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	
		/**
		 * Registers a video with its duration from MediaPlayer, plus a title and MIME subtype
		 * split from the file name.
		 */
		public Uri saveMediaVideoEntry(String videoPath){
		try {
			android.media.MediaPlayer mp = new android.media.MediaPlayer();
			try {
				mp.setDataSource(videoPath);
				mp.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String duration = String.valueOf(mp.getDuration());
			File file = new File(videoPath);
			String len = String.valueOf(file.length());
	        // The split happens at the first dot, so movie.mp4 gives the title "movie" and the
	        // MIME type video/mp4.
	        String title = file.getName().substring(0,file.getName().indexOf("."));;
	        String end = file.getName().substring(file.getName().indexOf(".") + 1);

			values = new ContentValues();
			//insert information into values
			values.put(Video.Media.SIZE, len);
			values.put(Video.Media.DURATION,duration);
			values.put(Video.Media.DISPLAY_NAME, file.getName());
			values.put(Video.Media.DATA,videoPath);
			values.put(Video.Media.ARTIST,"<unkown>");
			values.put(Video.Media.ALBUM, "<unkown>");
			values.put(Video.Media.TITLE,title);
			values.put(Video.Media.MIME_TYPE, "video/"+end);

			
			mp.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mContext.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
	}
	

	@Override
	public Builder doCmd(int cmd, InputParam iInputParam) {
		Log.d(TAG, "*******************    do Recv File cmd    ********************");
		try {
			// Media registration happens only when the request has a sub-path and a positive
			// sub-command and the file exists; otherwise only the empty response is built.
			if((null != iInputParam.subPath) 
					&& (iInputParam.subCmdId > 0)
			){
				String recvFileName = iInputParam.subPath;
				
				File srcFile = new File(recvFileName);
				if(srcFile.exists())
				{
					if(iInputParam.subCmdId == SUBCMD_FILE_PIC)
					{
						saveMediaPictureEntry(recvFileName);
					}
					else if(iInputParam.subCmdId == SUBCMD_FILE_MUSIC)
					{
						// Music is not registered from recvFileName. Instead the whole Music
						// folder under external storage is rescanned, so every .mp3 there, old or
						// new, is sent to the media scanner.
						folderScan(Environment.getExternalStorageDirectory()+"/Music");
					}
					else if(iInputParam.subCmdId == SUBCMD_FILE_VIDEO)
					{
						saveMediaVideoEntry(recvFileName);
					}
				}
			}
			
			// The response is prepared only after registration, inside the same try, so an
			// exception while registering skips this setup.
			getApiParams(fb, cmd, iInputParam);
			//the error code stays 0 unless the Parser could not create the file
			fb.setTotolReturnLength(0);
			fb.setFile(null);
			 
		} catch (Exception e) {
			e.printStackTrace();
		}     	 
		return fb;
    }

	@Override
	public boolean needContinue() {
		return false;
	}

	@Override
	public int getCmdType() {
		return CMD_RECV_FILE;
	}
	
	public void fileScan(String fName){
		Uri data = Uri.parse("file://"+fName);
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}

	public void allScan(){
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}
	
	public void folderScan(String path){
	File file = new File(path);
	if(file.isDirectory()){
		File array[] = file.listFiles();
		for(int i=0;i<array.length;i++){
			File f = array[i];
			if(f.isFile()){
				// The match looks for ".mp3" anywhere in the name and is case-sensitive, so
				// song.MP3 is skipped while song.mp3.bak is scanned.
				if(f.getName().contains(".mp3")){
					fileScan(f.getAbsolutePath());
				}
			}else{ //递归扫描子目录
			// Anything that is not a plain file is treated as a directory and descended into.
			folderScan(f.getAbsolutePath());
			}
		}
		}
	}
	
}
