/*
 * Represents one audio track, loaded either from the device media store or from the app's own
 * music table for an album, and carried across Android parcels. Both loaders read the same five
 * values (id, path, display name, duration, size) and build each MusicEx through the constructor,
 * which always sets state to NONE. Unlike ImageEx, album rows are therefore not marked SELECTED
 * here. state does travel through the parcel, so a selection made in memory survives being passed
 * along.
 */
package com.valvanix.globusphotoviewer.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.valvanix.globusphotoviewer.db.DataBaseHelper;

import java.util.ArrayList;

public class MusicEx implements  Parcelable{
    public static final  int NONE = 0; //on reload from the media store the music is not selected at start
    public static final int SELECTED = 1;

    public int id;

    public String data;

    public String display_name;

    public int duration;

    public int size;

    public int state;


    /**
     * state always starts as NONE, whatever the source of the row.
     */
    public MusicEx(int id, String data, String display_name, int duration, int size){
        this.id = id;
        this.data = data;
        this.display_name = display_name;
        this.duration = duration;
        this.size = size;
        this.state = NONE;
    }

    /**
     * Reads in the same order writeToParcel writes, including state, so a selection survives the
     * parcel.
     */
    public MusicEx(Parcel in)
    {
        this.id =  in.readInt();
        this.data = in.readString();
        this.display_name =  in.readString();
        this.duration =  in.readInt();
        this.size =  in.readInt();
        this.state =  in.readInt();
    }


    /** Loading a MusicEx ArrayList from the media store
     *
     * @param context - Context used to get the ContentResolver.
     * @param uri - The media store Uri to query.
     */
    public static ArrayList<MusicEx> getMusicsFromMedia(Context context,Uri uri)
    {
        String[] projection = { MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION  , MediaStore.Audio.Media.SIZE };


        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(uri, projection, null, null,MediaStore.Audio.Media.DATA);
        ArrayList<MusicEx> musicList = load(context,cursor);

        if(cursor!=null)
            cursor.close();
        if(musicList==null || musicList.size()<=0)
        {
            return new ArrayList<MusicEx>();
        }
        return musicList;
    }

    /**
     * Loads the musics stored for one album from the app's provider, matching id_album against
     * albumID converted to text. The cursor is closed on both branches, and a missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static ArrayList<MusicEx> getMusicsFromAlbum(Context context, long albumID)
    {
        Uri uri = DataBaseHelper.CONTENT_URI_MUSICS;
        String[] projection = { "media_id","data", "name",
                "duration"  , "size"};
        String selection = "id_album" + "= ?";
        String[] selectionArgs = new String[]{ albumID + "" };

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs,  null);
        int count = cursor.getCount();
        ArrayList<MusicEx> musicExList =new ArrayList<MusicEx>(count);
        if(count == 0)
        {
            cursor.close();
        }
        else{
            cursor.moveToFirst();
            int mediaId = cursor.getColumnIndexOrThrow("media_id");
            int data = cursor.getColumnIndexOrThrow("data");
            int name = cursor.getColumnIndexOrThrow("name");
            int duration = cursor.getColumnIndexOrThrow("duration");
            int size = cursor.getColumnIndexOrThrow("size");
            do{

                int ID = cursor.getInt(mediaId);
                String DATA = cursor.getString(data);
                String NAME = cursor.getString(name);
                int DURATION  = cursor.getInt(duration);
                int SIZE  = cursor.getInt(size);

                musicExList.add(new MusicEx(ID,DATA,NAME,DURATION,SIZE));
            }while(cursor.moveToNext());
            cursor.close();
        }
        return musicExList;
    }

    public static final Parcelable.Creator<MusicEx> CREATOR = new Parcelable.Creator<MusicEx>()
    {
        public MusicEx createFromParcel(Parcel in) {
            return new MusicEx(in);
        }
        public MusicEx[] newArray(int size) {
            return new MusicEx[size];
        }
    };

    /**
     * Returns an empty list when context or cursor is null. Column indexes are resolved with
     * getColumnIndexOrThrow, so a cursor lacking any of the five projected columns throws
     * IllegalArgumentException instead of returning empty as ImageEx.load does. The cursor is not
     * closed here; getMusicsFromMedia closes it.
     */
    private static ArrayList<MusicEx> load(Context context,Cursor cursor) {
        if(context == null || cursor == null)
            return  new ArrayList<MusicEx>(0);
        int id = cursor.getColumnIndexOrThrow(
                MediaStore.Audio.Media._ID);

        int data = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);


        int display_name = cursor.getColumnIndexOrThrow(
                MediaStore.Audio.Media.DISPLAY_NAME);

        int duration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

        int size = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

        int count = cursor.getCount();

        ArrayList<MusicEx> musicExList =new ArrayList<MusicEx>(count);

        if(count == 0){
            return musicExList;
        }
        cursor.moveToFirst();
        do{
            int ID = cursor.getInt(id);

            String DATA = cursor.getString(data);

            String DISPLAY_NAME = cursor.getString(display_name);

            int DURATION = cursor.getInt(duration);

            int SIZE = cursor.getInt(size);

            musicExList.add(new MusicEx(ID, DATA, DISPLAY_NAME,DURATION,SIZE));
        }while(cursor.moveToNext());

        return musicExList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(this.id);
        out.writeString(this.data);
        out.writeString(this.display_name);
        out.writeInt(this.duration);
        out.writeInt(this.size);
        out.writeInt(this.state);
    }

}
