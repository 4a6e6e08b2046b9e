/*
 * Represents one image, taken either from the device media store or from the app's own album
 * table, and converts between those sources, Android parcels and lists. Media store rows
 * (getImagesFromMedia via load) start with state NONE, while album rows (getImagesFromAlbum) start
 * SELECTED, so state records membership in an album. mergeList combines the two kinds by id,
 * keeping the album copy when both share an id. dateComparator orders the results oldest first.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ImageEx implements  Parcelable{
    public static final int NONE = 0; //on reload from the media store the image is not selected at start
    public static final int SELECTED = 1;


    public int id;

    /**
     * File path, taken from the media store DATA column or from the album table's name column.
     */
    public String data;

    /**
     * From media store rows this is DATE_ADDED converted from seconds to milliseconds; from album
     * rows it is date_created as stored.
     */
    public Date date;

    public String description;

    public int orientation;

    public int state;

    /**
     * Media store rows get -1 here and for index; album rows read facebook_id and index_in_list.
     */
    public long facebookId;

    public int index;

    public int latitude; // in microdegrees
    public int longitude; // in microdegrees

    /**
     * The last argument, name, becomes description.
     */
    public ImageEx(int id, String data, Date date, int orientation,
                    int state,long facebookId, int index, int latitude, int longitude,String name ) {
        super();
        this.id = id;
        this.data = data;
        this.date = date;
        this.orientation = orientation;
        this.state = state;
        this.facebookId = facebookId;
        this.index = index;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = name;
    }
    /**
     * Must read in exactly the order writeToParcel writes, or every later field shifts.
     */
    public ImageEx(Parcel in)
    {
        this.id =  in.readInt();
        this.data = in.readString();
        this.date = new Date(in.readLong());
        this.orientation =  in.readInt();
        this.state =  in.readInt();
        this.facebookId = in.readLong();
        this.index =  in.readInt();
        this.latitude =  in.readInt();
        this.longitude =  in.readInt();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(this.id);
        out.writeString(this.data);
        out.writeLong(this.date.getTime());
        out.writeInt(this.orientation);
        out.writeInt(this.state);
        out.writeLong(this.facebookId);
        out.writeInt(this.index);
        out.writeInt(this.latitude);
        out.writeInt(this.longitude);
        out.writeString(this.description);
    }

    /**
     * Returns the media_id of every row whose id_album equals albumID, in cursor order; no rows
     * yields an empty array. The array is sized from getCount before iterating, so each row fills
     * one slot.
     */
    public static int[] getImageIndexesFromAlbum(ContentResolver contentResolver, long albumID)
    {
        Uri uri = DataBaseHelper.CONTENT_URI_IMAGES;
        String[] projection = {"media_id"};
        String selection = "id_album" + "= ?";
        String[] selectionArgs = new String[]{ "" + albumID };
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        int count  = cursor.getCount();
        int[] indexes = new int[count];
        if(count == 0)
        {
            cursor.close();
            return indexes;
        }
        int i = 0;
        cursor.moveToFirst();
        int mediaId = cursor.getColumnIndexOrThrow("media_id");
        do
        {
            int id = cursor.getInt(mediaId);
            indexes[i++] = id;
        }
        while(cursor.moveToNext());
        cursor.close();

        return indexes;
    }

    /**
     * Rebuilds an album's images from the app's content provider, and every image is marked
     * SELECTED. Orientation is stored as text and parsed, with null read as 0; a non-numeric value
     * would throw NumberFormatException.
     */
    public static ArrayList<ImageEx> getImagesFromAlbum(Context context, long albID )
    {
        Uri uri = DataBaseHelper.CONTENT_URI_IMAGES;
        String[] projection = {"media_id", "name",
                "date_created",  "orientation",
                "facebook_id"  , "index_in_list",
                "latitude",
                "longitude","description"};
        String selection = "id_album" + "= ?";
        String[] selectionArgs = new String[]{ "" + albID };
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        int count = cursor.getCount();
        ArrayList<ImageEx> imageExList =new ArrayList<ImageEx>(count);
        if(count == 0){
            cursor.close();
        }
        else
        {
            cursor.moveToFirst();
            int mediaid = cursor.getColumnIndexOrThrow("media_id");
            int data = cursor.getColumnIndexOrThrow("name");
            int date = cursor.getColumnIndexOrThrow("date_created");
            int orientation = cursor.getColumnIndexOrThrow("orientation");
            int facebookID = cursor.getColumnIndexOrThrow("facebook_id");

            int indexColumn = cursor.getColumnIndexOrThrow("index_in_list");
            int latColumn = cursor.getColumnIndexOrThrow("latitude");
            int longColumn = cursor.getColumnIndexOrThrow("longitude");

            int descColumn = cursor.getColumnIndexOrThrow("description");

            do
            {
                 int id = cursor.getInt(mediaid);
                 String path = cursor.getString(data);
                 long datemill = cursor.getLong(date) ;
                String orientText = cursor.getString(orientation);
                int orient = 0;
                if(orientText!=null)
                    orient = Integer.parseInt(orientText);
                 long imageFacebookId = cursor.getLong(facebookID);
                int index = cursor.getInt(indexColumn);

                int lat = cursor.getInt(latColumn);
                int longit = cursor.getInt(longColumn);
                 String description = cursor.getString(descColumn);

                imageExList.add(new ImageEx(id,path,new Date(datemill),orient,
                                            SELECTED,imageFacebookId, index, lat, longit, description));
            }
            while(cursor.moveToNext());
            cursor.close();
        }
        return imageExList;
    }

    /**
     * Queries the given media store uri sorted by file path. A null cursor or no rows yields a new
     * empty list rather than null, and the cursor is closed here after load has read it.
     */
    public static ArrayList<ImageEx> getImagesFromMedia(Context context, Uri uri)
    {
        String[] projection = {MediaStore.Images.Media._ID,
               MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.DATE_ADDED  ,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE};

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(uri, projection, null, null,MediaStore.Images.Media.DATA);
        ArrayList<ImageEx> imageList = load(context,cursor);
        if(cursor!=null)
            cursor.close();
        if(imageList==null || imageList.size()<=0)
        {
            return new ArrayList<ImageEx>();
        }
        return imageList;
    }

    /** Merge two collections by id (MediaStore _ID).
     * Elements with equal id are taken once, from the first collection.
     * Elements only in the second collection are added; elements only in the first are dropped.
     * This function does not care on the different attributes from lets say AlbumEx to ImageEx.
     *
     * @param first Collection of ImageEx mostly from album
     * @param second Collection of ImageEx mostly from MediaStore
     * @return Merged Collection sorted by date
     * Sorts both collections by id.
     */
    public static ArrayList<ImageEx> mergeList(ArrayList<ImageEx> first, ArrayList<ImageEx> second)
    {

        // Compares ids numerically through boxed Long values.
        final Comparator<ImageEx> compareId = new Comparator<ImageEx>() {
            @Override
            public int compare(ImageEx lhs, ImageEx rhs) {
                return new Long(lhs.id).compareTo(new Long(rhs.id));
            }
        };
        Collections.sort(first, compareId);
        Collections.sort(second, compareId);
        ArrayList<ImageEx> merge = new ArrayList<ImageEx>();

        int i= 0;
        int j= 0;
        int fo = first.size();
        int so = second.size();
        // Two-pointer walk over the id-sorted lists. With first ids 1,3,5 and second ids 3,4,5,7:
        // id 1 is skipped, 3 comes from first, 4 from second and 5 from first; then first is
        // exhausted and 7 is appended. If second runs out first, the loop stops and the remaining
        // first-only ids are dropped.
        while(i<fo || j<so)
        {

            if(i>=fo)
            { //first list is ended , just add the other one till end
                while(j<so)
                {
                    ImageEx imageEx = second.get(j);
                    merge.add(imageEx);
                    j++;
                }
                break;
            }
            else if(j>= so)
                break;

            ImageEx imageEx1 = first.get(i);
            ImageEx imageEx2 = second.get(j);


            if(imageEx1.id == imageEx2.id)
            {   //from same so just leave one cause we take first list as more important
                merge.add(imageEx1);
                i++;
                j++;
            }
            else if(imageEx1.id < imageEx2.id)
                i++;
            else if(imageEx2.id < imageEx1.id)
            {
                merge.add(imageEx2);
                j++;
            }
        }
        //at last sort the array by 'date' aka date created
        Collections.sort(merge,dateComparator);
        return merge;
    }

    public static final Creator<ImageEx> CREATOR = new Creator<ImageEx>()
    {
        public ImageEx createFromParcel(Parcel in) {
            return new ImageEx(in);
        }
        public ImageEx[] newArray(int size) {
            return new ImageEx[size];
        }
    };

    /**
     * getColumnIndex yields -1 for a column not in the cursor, so a missing _ID column or zero
     * rows gives an empty list. Latitude and longitude in degrees are scaled by one million and
     * truncated, so 12.345678 becomes 12345678 microdegrees. Each image starts as NONE, with
     * facebookId and index -1 and an empty description. The cursor is left open for the caller to
     * close.
     */
    private static ArrayList<ImageEx> load(Context context,Cursor cursor) {
        if(cursor == null)
            return  new ArrayList<ImageEx>(0);

        int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int dateAdded = cursor.getColumnIndex(
                MediaStore.Images.Media.DATE_ADDED);
        int orientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        int latitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
        int longitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
        int count = cursor.getCount();
        ArrayList<ImageEx> imageExList =new ArrayList<ImageEx>(count);
        if(count == 0 || id == -1){
            return imageExList;
        }
        cursor.moveToFirst();
        do{
            int ID = cursor.getInt(id);
            String DATA = cursor.getString(data);
            long dateAddedMill  = cursor.getLong(dateAdded)*1000; //MediaStore stores seconds, convert to milliseconds
            String orientationS = cursor.getString(orientation);
            int Orientation = 0;
            if(orientationS!=null)
                Orientation = Integer.parseInt(orientationS);
            int lat = (int)(cursor.getDouble(latitude)*1000000);
            int longit = (int)(cursor.getDouble(longitude)*1000000);
            imageExList.add(new ImageEx(ID, DATA, new Date(dateAddedMill), Orientation,NONE,-1, -1, lat, longit, "" ));
        }while(cursor.moveToNext());
        return imageExList;
    }

    /**
     * Orders oldest first by date; createAlbums, createAlbum and mergeList all rely on it.
     */
    public final static Comparator<ImageEx> dateComparator = new Comparator<ImageEx>() {

        @Override
        public int compare(ImageEx lhs, ImageEx rhs) {
            return lhs.date.compareTo(rhs.date);
        }
    };

}
