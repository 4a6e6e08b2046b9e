/*
 * Runs three Facebook album flows through Graph API requests: creating an album and uploading
 * selected photos, adding photos to an existing album, and listing albums and their photos for
 * download. Each activity constructor binds one screen and a progress dialog. That flow's methods
 * then chain asynchronous requests, each callback starting the next step and finally closing the
 * dialog and handing results back to that activity. Uploads run one at a time over a shared cursor
 * (imagesToUpload, nrOfImages, currentImageIndex) that each upload callback advances. For edits,
 * reqFacebookAlbumsDataForEdit leads to reqFacebookPhotosId, which fills mFbImagesID for the
 * upload-missing mode. A few synchronous helpers fetch photo URLs and bitmaps directly.
 */
package com.valvanix.globusphotoviewer.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.model.GraphObject;
import com.valvanix.globusphotoviewer.ActivityFacebookAlbumDownload;
import com.valvanix.globusphotoviewer.ActivityFacebookAlbumEdit;
import com.valvanix.globusphotoviewer.ActivityFacebookAlbumNew;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.net.dummy.FbAlbumsDummyClass;
import com.valvanix.globusphotoviewer.net.task.FbAlbumDownloadAndStorePhotosTask;
import com.valvanix.globusphotoviewer.net.task.FbAlbumsListTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbum {
	
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream", "user_photos");  
	private ActivityFacebookAlbumDownload mActivityFAD;	
	private ActivityFacebookAlbumEdit mActivityFAE;	
	private ActivityFacebookAlbumNew mActivityFAN;	
	/**
	 * Sample factor that checkScaleFactor keeps in step with mBitmapOptions.inSampleSize; it
	 * starts at 2.
	 */
	private int mSampleSize;
	private BitmapFactory.Options mBitmapOptions;
	/**
	 * Target longest side in pixels used by checkScaleFactor.
	 */
	public static final int FB_MAX_IMAGE_SIZE = 720;
	/**
	 * Id of the album being created or edited; createFacebookAlbum holds it at -1 until the Graph
	 * answer supplies an id.
	 */
	private long mAlbumId;
	private ArrayList<ImageEx> mImages;
	/**
	 * Albums for the download screen, refilled by reqFacebookAlbumsData and completed with cover
	 * URLs by getFBAlbumCoverPhotos.
	 */
	private ArrayList<InternFacebookAlbum> albumsData = new ArrayList<InternFacebookAlbum> ();
	/**
	 * Upload queue shared by both upload chains: imagesToUpload holds the chosen images,
	 * nrOfImages its size and currentImageIndex the image being sent.
	 */
	private ArrayList<ImageEx> imagesToUpload;
	/**
	 * Photos of one album for the download screen, refilled by reqFacebookAlbumPhotosData.
	 */
	private ArrayList<InternFacebookPhoto> photosData = new ArrayList<InternFacebookPhoto> ();
	private int nrOfImages;
	private int currentImageIndex;
	/**
	 * Shared by every step of a flow and closed by whichever callback ends it.
	 */
	private ProgressDialog progDialog;
	
	/**
	 * Sets only the sample factor and binds no activity, so just the helpers that touch no
	 * activity or dialog can run on such an instance.
	 */
	public FacebookAlbum() {
		mSampleSize = 2;
		mBitmapOptions = new BitmapFactory.Options();
		mBitmapOptions.inSampleSize = mSampleSize;
	}

	/**
	 * Upload modes for isPhotoNeedToBeUploaded: all selected images; only selected images with no
	 * Facebook id yet; or those plus selected images whose id is no longer in the album.
	 */
	public static final int FB_MODE_UPLOAD_ALL = 1;
	public static final int FB_MODE_UPLOAD_NEWEST = 2;
	public static final int FB_MODE_UPLOAD_NEWEST_PLUS_DELETED = 3;
	public FacebookAlbum(ActivityFacebookAlbumNew activity, ArrayList<ImageEx> images) {
		setDefaults();
		mActivityFAN = activity;
		mImages = images;
		// When the activity is already finishing, no dialog is built and progDialog stays null,
		// which every later use checks for.
		if (!mActivityFAN.isFinishing()) {
            progDialog = new ProgressDialog(activity);
            progDialog.setMessage("Creating...");
            progDialog.setTitle("Creating Facebook album");
            progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDialog.setProgress(0);
            progDialog.setCancelable(true);
            progDialog.setIndeterminate(true);
		}
	}
	
	/**
	 * Shows the dialog at once; reqFacebookAlbumsDataForEdit or reqFacebookPhotosId close it.
	 */
	public FacebookAlbum(ActivityFacebookAlbumEdit activity, ArrayList<ImageEx> images, long albumFbId) {
		setDefaults();
		mActivityFAE = activity;
		mImages = images;
		// The album that reqFacebookAlbumsDataForEdit looks for, reqFacebookPhotosId reads and
		// editFacebookAlbum uploads into.
		mAlbumId = albumFbId;
		if (!mActivityFAE.isFinishing()) {
	        progDialog = new ProgressDialog(activity);
	        progDialog.setMessage("Progress...");
	        progDialog.setTitle("Getting information of album");
	        progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progDialog.setProgress(0);
	        progDialog.setCancelable(true);
	        progDialog.setIndeterminate(true);
	        progDialog.show();
		}
	}

	/**
	 * Result holder handed to the edit screen: reqFacebookAlbumsDataForEdit fills its album list
	 * and reqFacebookPhotosId its counts.
	 */
	private FbAlbumsDummyClass fbAlbumsDummyClass = new FbAlbumsDummyClass();

	public FacebookAlbum(ActivityFacebookAlbumDownload activity) {
		setDefaults();
		mActivityFAD = activity;
		// The dialog stays up, indeterminate, until getFBAlbumCoverPhotos finishes its batch or
		// finds no album.
		if (!mActivityFAD.isFinishing()) {
            progDialog = new ProgressDialog(activity);
            progDialog.setMessage("Downloadig in progress...");
            progDialog.setTitle("Creating a list of Facebook albums");
            progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDialog.setProgress(0);
            progDialog.setCancelable(true);
            progDialog.show();
            progDialog.setIndeterminate(true);
		}
	}
	
	/**
	 * Each activity constructor starts from sample factor 2, the same as the no-argument
	 * constructor.
	 */
	private void setDefaults() {
		mSampleSize = 2;
		mBitmapOptions = new BitmapFactory.Options();
		mBitmapOptions.inSampleSize = mSampleSize;		
	}

    /**
     * Counts the images that createListOfPhotosToFacebookAlbum would pick for the same mode, using
     * the same filter. An empty image list gives 0 at once.
     */
    public int getNrOfPhotosToBeUpload(int mode, long albumId, ArrayList<ImageEx> images) {
    	int nrof = 0;
    	ArrayList<Long> fbImagesID = new ArrayList<Long> ();
    	ArrayList<Boolean> listOfDeletedPhotos;

    	if (images.size() < 1) {
    		return nrof;
    	}

    	// Only mode 3 reads the flags, and it compares against the album's photo ids from
    	// reqFacebookPhotosId. For the other modes an empty list serves, which makes every flag
    	// true but unused.
    	if (mode == FacebookAlbum.FB_MODE_UPLOAD_NEWEST_PLUS_DELETED) {
    		listOfDeletedPhotos = foundDeletedPhotosInFacebookAlbum(mFbImagesID, images);
    	} else {
    		listOfDeletedPhotos = foundDeletedPhotosInFacebookAlbum(fbImagesID, images);
    	}

    	for (int ind = 0; ind < images.size(); ind++) {
    		if (isPhotoNeedToBeUploaded(mode, images.get(ind), listOfDeletedPhotos.get(ind))) {
    			nrof++;
    		}
    	}

    	return nrof;
    }

	/**
	 * Needs an instance built with the new-album constructor, since it uses mActivityFAN. It POSTs
	 * name and description to me/albums. The callback reads the new album id, queues every
	 * selected image (FB_MODE_UPLOAD_ALL) and starts the upload chain.
	 */
	public void createFacebookAlbum(String albumName, String albumDescription) {
		// Reset so the callback can tell whether an id arrived in this answer.
		mAlbumId = -1;
		Session session = Session.getActiveSession();

	    if (session != null && session.isOpened()) {
	    	// The new-album constructor built the dialog without showing it; it appears only once
	    	// a session is open, so with no session nothing at all happens.
	    	if (!mActivityFAN.isFinishing()) {
	            if (progDialog != null) {
	            	progDialog.show();
	            }
	    	}
	        Bundle postParams = new Bundle();
	        postParams.putString("name", albumName);
	        postParams.putString("description", albumDescription);

	        Request.Callback callback = new Request.Callback() {
	            public void onCompleted(Response response) {
	            	if (response != null) {
	            		GraphObject gObject = response.getGraphObject();
	        			if (gObject != null) {
	    	            JSONObject graphResponse = gObject.getInnerJSONObject();
	    	        	if (graphResponse != null) {
	    	        		 try {
	    	        			 String id = graphResponse.getString("id");
	    	        			 mAlbumId = Long.valueOf(id);

	    	        			 if (mAlbumId != -1) {

	    		    	        	// The dialog becomes a bar of nrOfImages steps; for example, 5
	    		    	        	// selected images give a maximum of 5, and each answered
	    		    	        	// upload moves it to currentImageIndex.
	    		    	        	imagesToUpload = createListOfPhotosToFacebookAlbum(FB_MODE_UPLOAD_ALL, mImages);
	    		    	        	currentImageIndex = 0;
	    		    	        	nrOfImages = imagesToUpload.size();
	    		    	            if (!mActivityFAN.isFinishing()) {
	    		    	                if (progDialog != null) {
	    		    	                	progDialog.setMax(nrOfImages);
	    		    	                	progDialog.setProgress(0);
	    		    	                	progDialog.setIndeterminate(false);
	    		    	                	progDialog.setMessage("Uploading photos...");
	    		    		            }
	    		    		        }

	    		    	        	if (imagesToUpload.size() > 0) {
	    		    	        		uploadPhotoToFacebookAlbum(imagesToUpload.get(currentImageIndex), mAlbumId, mActivityFAN.getBaseContext());
	    		    	        	} else {
	    		    	        		// With nothing selected, a null image makes
	    		    	        		// uploadPhotoToFacebookAlbum close the dialog and report
	    		    	        		// the empty album at once.
	    		    	        		uploadPhotoToFacebookAlbum(null, mAlbumId, mActivityFAN.getBaseContext());
	    		    	        	}
	    	        			 } 

	    					} catch (JSONException e) {
	    						e.printStackTrace();
	    					}

	        			 response.getError();
						}
	    	    	}
	            }                  
	            	// Without an id (an error answer or none in it) there is no album to fill, so
	            	// only the dialog closes; Post can be tapped again.
	            	if (mAlbumId == -1) {
	            		try {
	            			if ((progDialog != null) && (progDialog.isShowing())) {
	            				if (!mActivityFAN.isFinishing()) {
	            					progDialog.dismiss();
	            				}
	            			}
	            		} catch (Exception e) {
	            			
	            		}
	            	}
	        	}
	        };
	        Request request = new Request(session, "me/albums", postParams, HttpMethod.POST, callback);
	        if (request != null) {
	        	RequestAsyncTask task =  new RequestAsyncTask(request);
	            if (task != null) {
	            	task.execute();
	            }
	        }
	    }
    }

	/**
	 * Needs the edit constructor's activity. The uploads go to mAlbumId from the constructor;
	 * albumFbId only has to differ from -1. The mode picks the images; for example,
	 * FB_MODE_UPLOAD_NEWEST queues selected images that have no Facebook id yet.
	 */
	public void editFacebookAlbum(int mode, long albumFbId) {
		if (albumFbId != -1) {
			imagesToUpload = createListOfPhotosToFacebookAlbum(mode, mImages);
			currentImageIndex = 0;
			nrOfImages = imagesToUpload.size();
		    if (!mActivityFAE.isFinishing()) {
	                if (progDialog != null) {
	                	progDialog.setMax(nrOfImages);
	                	progDialog.setProgress(0);
	                	progDialog.setIndeterminate(false);
	                	progDialog.setTitle("Updating Facebook album");
	                	progDialog.setMessage("Uploading photos...");
	                	progDialog.show();
	            }
	        }
		    // An empty list still goes through uploadPhotoToFacebookAlbumForEdit, whose null data
		    // path closes the dialog and calls editAlbum.
		    if (imagesToUpload.size() > currentImageIndex) {
		    	uploadPhotoToFacebookAlbumForEdit(imagesToUpload.get(currentImageIndex), mAlbumId, mActivityFAE.getBaseContext());
		    } else {
		    	uploadPhotoToFacebookAlbumForEdit(null, mAlbumId, mActivityFAE.getBaseContext());
		    }
		}
	}

	/**
	 * Linear search by numeric id; an empty list gives false.
	 */
	public boolean compareAlbumsID(long albumId, ArrayList<InternFacebookAlbum> facebookAlbumsData) {
		boolean found = false;
		for (InternFacebookAlbum facebookAlbumData : facebookAlbumsData) {
			if (facebookAlbumData.id == albumId) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the count of the first album with that id, or -1 when none matches.
	 */
	public long getNrOfPhotosInFbAlbum(long albumId, ArrayList<InternFacebookAlbum> facebookAlbumsData) {
		long nrOfPhotos = -1;
		for (InternFacebookAlbum facebookAlbumData : facebookAlbumsData) {
			if (facebookAlbumData.id == albumId) {
				nrOfPhotos = facebookAlbumData.count;
				break;
			}
		}
		return nrOfPhotos;
	}

	/**
	 * Keeps the order of images and the same objects, so ids that the upload callbacks write into
	 * them are seen through mImages. The flag list is parallel to images, index for index.
	 */
	public ArrayList<ImageEx>  createListOfPhotosToFacebookAlbum(int mode, ArrayList<ImageEx> images) {
    	ArrayList<ImageEx> retImages = new ArrayList<ImageEx> ();
    	ArrayList<Long> fbImagesID = new ArrayList<Long> ();
    	ArrayList<Boolean> listOfDeletedPhotos;

    	if (mode == FacebookAlbum.FB_MODE_UPLOAD_NEWEST_PLUS_DELETED) {
    		listOfDeletedPhotos = foundDeletedPhotosInFacebookAlbum(mFbImagesID, images);
    	} else {
    		listOfDeletedPhotos = foundDeletedPhotosInFacebookAlbum(fbImagesID, images);
    	}

    	for (int ind = 0; ind < images.size(); ind++) {
    		if (isPhotoNeedToBeUploaded(mode, images.get(ind), listOfDeletedPhotos.get(ind))) {
    			retImages.add(images.get(ind));
    		}
    	}
    	return retImages;
	}

	/**
	 * Sends one image, and the next one from its callback, so uploads run strictly one after
	 * another and the activity's newAlbum is called once at the end. With no open session nothing
	 * is sent and the chain stops there.
	 */
	public void uploadPhotoToFacebookAlbum(final ImageEx image, final long albumId, final Context context) {
		if (image == null) {
			try {
                if ((progDialog != null) && (progDialog.isShowing())) {
                	if (!mActivityFAN.isFinishing()) {
                		progDialog.dismiss();
                	}
                }
			} catch (Exception e) {
				
			}
    	    	// Reached when createFacebookAlbum queued nothing: the activity gets the images
    	    	// and the new album id without any upload.
    	    	mActivityFAN.newAlbum(mImages, mAlbumId);
    	    	return;
		}
	    Session session = Session.getActiveSession();

	    if (session != null && session.isOpened()) {
			
	        Bundle postParams = new Bundle();
	        
            // An image that cannot be read or decoded ends the whole chain here, not just this
            // image; the queued images after it are not sent.
            byte[] data = getImageFromSDCard(image, context);
            if (data == null) {
            	try {
                    if ((progDialog != null) && (progDialog.isShowing())) {
                    	if (!mActivityFAN.isFinishing()) {
                    		progDialog.dismiss();
                    	}
                    }
			} catch (Exception e) {
				
			}
            	mActivityFAN.newAlbum(mImages, mAlbumId);
            	return;
            }

            postParams.putByteArray("source", data);
            
            // The description is sent as the photo caption only when it is not the empty string.
            if(!"".equals(image.description)) {
            	postParams.putString("name", image.description);
            }
	        
	        Request.Callback callback = new Request.Callback() {
	            public void onCompleted(Response response) {
	            	if (response != null) {
	            		GraphObject gObject = response.getGraphObject();
	    	            if (gObject != null) {
		    	            JSONObject graphResponse = gObject.getInnerJSONObject();
		    	        	 	if (graphResponse != null) {
		    	        	 
		    	        		 try {
		    	        			 String id = graphResponse.getString("id");
		    	        			 long fbId = Long.valueOf(id);
		    	        			 // This ImageEx is the same object as the one in mImages, so
		    	        			 // the new id reaches the activity through newAlbum.
		    	        			 image.facebookId = fbId;
		    	        		 } catch (JSONException e) {
		    	        			 e.printStackTrace();
		    	        		 }
		    	        	 	}
	    	            }
		    	        		 response.getError();
		    	        		 
		    	        		 // The index advances even when no id could be read or the upload
		    	        		 // was answered with an error, so a failed upload is skipped, not
		    	        		 // retried.
		    	        		 currentImageIndex++;

		    	        		 // The last queued image has been answered: close the dialog and
		    	        		 // hand back the images with their new ids.
		    	        		 if (currentImageIndex >= nrOfImages) {
		    	        			 try {
				    	        			 if ((progDialog != null) && (progDialog.isShowing())) {
						                    	if (!mActivityFAN.isFinishing()) {
						                    		progDialog.dismiss();
						                    	}
				    	        			 }
		    	        			 } catch (Exception e) {
		    	        				 
		    	        			 }
		    	        			 mActivityFAN.newAlbum(mImages, mAlbumId);
		    	        		 } else {
		    	        			 if (imagesToUpload.size() > currentImageIndex) {
			    	        			 if (!mActivityFAN.isFinishing()) {
			    	        				 if (progDialog != null) {
			    	        					 // Progress counts answered uploads; after the second
			    	        					 // of five images the bar reads 2 of 5.
			    	        					 progDialog.setProgress(currentImageIndex);
			    	        				 }
			    	        			 }
		    	        				 uploadPhotoToFacebookAlbum(imagesToUpload.get(currentImageIndex), mAlbumId, mActivityFAN.getBaseContext());
		    	        			 } else {
		    	        				 try {
			    	        				 if ((progDialog != null) && (progDialog.isShowing())) {
							                    	if (!mActivityFAN.isFinishing()) {
							                    		progDialog.dismiss();
							                    	}
					    	        			 }
			    	        			 } catch (Exception e) {
			    	        				 
			    	        			 }
		    	        				 mActivityFAN.newAlbum(mImages, mAlbumId);
		    	        			 }
		    	        		 }
	    	           }
	    	        }
	        };

	        // Posting to the album's photos edge adds the image to that album.
	        Request req = new Request(session, albumId + "/photos", postParams, HttpMethod.POST, callback);

	        if (req != null) {
		    	RequestAsyncTask task =  new RequestAsyncTask(req);
	            if (task != null) {
	            	task.execute();
	            }
	        }
	    }
	}

	/**
	 * Same chain as uploadPhotoToFacebookAlbum, for the edit screen and ending in editAlbum, but
	 * it sends no caption and has no separate null-image check.
	 */
	public void uploadPhotoToFacebookAlbumForEdit(final ImageEx image, final long albumId, final Context context) {
	    Session session = Session.getActiveSession();

	    if (session != null && session.isOpened()) {
			
	        Bundle postParams = new Bundle();
	        
            // getImageFromSDCard returns null for a null image, so an empty queue also ends here.
            byte[] data = getImageFromSDCard(image, context);
            if (data == null) {
            	try {
                    if ((progDialog != null) && (progDialog.isShowing())) {
                    	if (!mActivityFAE.isFinishing()) {
                    		progDialog.dismiss();
                    	}
                    }
			} catch (Exception e) {
				
			}
            	// A failed read ends the edit chain; editAlbum gets the images with whatever ids
            	// the earlier uploads set.
            	mActivityFAE.editAlbum(mImages);
            	return;
            }

            postParams.putByteArray("source", data);

	        Request.Callback callback = new Request.Callback() {
	            public void onCompleted(Response response) {
	            	if (response != null) {
	            		GraphObject gObject = response.getGraphObject();
	    	            if (gObject != null) {
		    	            JSONObject graphResponse = gObject.getInnerJSONObject();
		    	        	 	if (graphResponse != null) {
		    	        	 
		    	        		 try {
		    	        			 String id = graphResponse.getString("id");
		    	        			 long fbId = Long.valueOf(id);
		    	        			 image.facebookId = fbId;
		    	        		 } catch (JSONException e) {
		    	        			 e.printStackTrace();
		    	        		 }
		    	        	 	}
	    	            }
		    	        		 response.getError();
		    	        		 
		    	        		 // Counted exactly as in the new-album chain, so the bar reaches
		    	        		 // nrOfImages once every queued image has been answered.
		    	        		 currentImageIndex++;

		    	        		 if (currentImageIndex >= nrOfImages) {
		    	        			 try {
				    	        			 if ((progDialog != null) && (progDialog.isShowing())) {
						                    	if (!mActivityFAE.isFinishing()) {
						                    		progDialog.dismiss();
						                    	}
				    	        			 }
		    	        			 } catch (Exception e) {
		    	        				 
		    	        			 }
		    	        			 mActivityFAE.editAlbum(mImages);		    	        			 
		    	        		 } else {
		    	        			 if (imagesToUpload.size() > currentImageIndex) {
			    	        			 if (!mActivityFAE.isFinishing()) {
			    	        				 if (progDialog != null) {
			    	        					 progDialog.setProgress(currentImageIndex);
			    	        				 }
			    	        			 }
		    	        				 uploadPhotoToFacebookAlbumForEdit(imagesToUpload.get(currentImageIndex), mAlbumId, mActivityFAE.getBaseContext());
		    	        			 } else {
		    	        				 try {
			    	        				 if ((progDialog != null) && (progDialog.isShowing())) {
							                    	if (!mActivityFAE.isFinishing()) {
							                    		progDialog.dismiss();
							                    	}
					    	        			 }
						    	        	 } catch (Exception e) {
				    	        				 
				    	        			 }
		    	        				 mActivityFAE.editAlbum(mImages);
		    	        			 }
		    	        		 }
	    	           }
	    	        }
	        };

	        Request req = new Request(session, albumId + "/photos", postParams, HttpMethod.POST, callback);

	        if (req != null) {
		    	RequestAsyncTask task =  new RequestAsyncTask(req);
	            if (task != null) {
	            	task.execute();
	            }
	        }
	    }
	}

    /**
     * mergeId is the image's flag from foundDeletedPhotosInFacebookAlbum and matters only in the
     * third mode. Example: a selected image with facebookId 42 that is no longer in the album
     * passes in FB_MODE_UPLOAD_ALL and FB_MODE_UPLOAD_NEWEST_PLUS_DELETED but not in
     * FB_MODE_UPLOAD_NEWEST. A selected image with facebookId 0 passes in every mode, and an
     * unselected image passes in none.
     */
    public boolean isPhotoNeedToBeUploaded(int mode, ImageEx image, boolean mergeId) {
    	boolean photoNeedToBeUploaded = false;

    	switch (mode) {
    	case FacebookAlbum.FB_MODE_UPLOAD_ALL:
    		if (image.state == ImageEx.SELECTED) {
    			photoNeedToBeUploaded = true;
    		}
    		break;
    	case FacebookAlbum.FB_MODE_UPLOAD_NEWEST:
    		if ((image.state == ImageEx.SELECTED) && (image.facebookId < 1)) {
    			photoNeedToBeUploaded = true;
    		}
    		break;
    	case FacebookAlbum.FB_MODE_UPLOAD_NEWEST_PLUS_DELETED:
    		if ((image.state == ImageEx.SELECTED) && ((image.facebookId < 1) || (mergeId))) {
    			photoNeedToBeUploaded = true;
    		}
    		break;
    	default:
    		photoNeedToBeUploaded = false;
    		break;
    	}

    	return photoNeedToBeUploaded;
     }

    /**
     * Gives one flag per image, true when the image's facebookId is not among fbImagesID. Example:
     * image ids 5, 0, 9 against [5, 7] give false, true, true; an empty id list makes every flag
     * true. It makes images-times-ids comparisons.
     */
    public ArrayList<Boolean> foundDeletedPhotosInFacebookAlbum(ArrayList<Long> fbImagesID,
			ArrayList<ImageEx> images) {
		ArrayList<Boolean> mergeIds = new ArrayList<Boolean>();

		for (int indI = 0; indI < images.size(); indI++) {
			boolean found = true;
			for (int indJ = 0; indJ < fbImagesID.size(); indJ++) {
				if (images.get(indI).facebookId == fbImagesID.get(indJ)) {
					found = false;
					break;
				}
			}
			mergeIds.add(found);
		}
		return mergeIds;
	}

	/**
	 * Loads the image by its MediaStore id from external storage and returns it as JPEG bytes at
	 * quality 80, rotated by image.orientation degrees. It decodes twice: first at 1/32 to
	 * estimate the size cheaply, then at a factor chosen from that estimate. It returns null for a
	 * null image, a failed decode or an IOException.
	 */
	public byte[] getImageFromSDCard(ImageEx image, final Context context) {
        byte[] data = null;
        Bitmap bmp = null;
        Uri uri = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();

        if (image != null) {
            bmpOptions = new BitmapFactory.Options();
            bmpOptions.inScaled = false;
            bmpOptions.inSampleSize = 32;

            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (uri != null) {
                uri = Uri.withAppendedPath(uri, image.id + "");
                try
                {
                	InputStream in = context.getContentResolver().openInputStream(uri);
                	bmp = BitmapFactory.decodeStream(in, null, bmpOptions); 
                	in.close();

                    if (bmp != null) {
                        // Multiplying back by 32 estimates the full size. Example: a 3264x2448
                        // photo probes at about 102x76, estimated 3264x2432, so it keeps factor 4
                        // (about 816x612). A 1600x1200 photo estimates to about 1600x1184 and gets
                        // factor 2 (800x600). Below 1000 on both sides it is sent at full size.
                        int w = bmp.getWidth()*32;
                        int h = bmp.getHeight()*32;
                        bmpOptions.inSampleSize = 4;
                        // Estimate the size of the image, bigger image stronger downscaling
                        if((w < 2000) && (h < 2000))
                        	bmpOptions.inSampleSize = 2;
                        if((w < 1000) && (h < 1000))
                        	bmpOptions.inSampleSize = 1;                        
                        
                        // The probe bitmap is freed, and the stream is reopened because the first
                        // decode consumed it.
                        bmp.recycle();
                        in = context.getContentResolver().openInputStream(uri);
                        bmp = BitmapFactory.decodeStream(in, null, bmpOptions); 
                        in.close();

                        Matrix mat = new Matrix();
                        mat.reset();
                        mat.postRotate(image.orientation);
                        // Filtering is on, so the rotated bitmap is smoothed rather than sampled.
                        Bitmap bmpRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);

                        bmpRotated.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        data = baos.toByteArray();
                    }
                } catch (IOException ioEx)
                {
                }                
            }
        }

        return data;
    }

    /**
     * Computes a factor from the bitmap's longest side times the current factor, divided by
     * FB_MAX_IMAGE_SIZE. When it differs from mSampleSize, it is stored there and in
     * mBitmapOptions, and the method returns false. Example: a 1440-pixel side at factor 2 gives
     * 1440*2/720 = 4, so the factor becomes 4 and false is returned; a 720-pixel side at factor 2
     * gives 2 and true.
     */
    public boolean checkScaleFactor(Bitmap bmp) {
    	boolean sizeOK = true;
    	
    	// maxSize is reused, first as the longest side and then as the new factor. The divisions
    	// are integer, so a 1439-pixel side at factor 2 gives 3, which becomes 2. The exact values
    	// 2, 4, 8 and 16, and every value from 32 up, reach the last branch and are used
    	// unchanged.
    	int maxSize = Math.max(bmp.getHeight(), bmp.getWidth());
    	if (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE < 1) {
    		maxSize = 1;
    	}
    	else if (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE == 3) {
    		maxSize = 2;
    	}
    	else if ( (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE > 4) && (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE < 8) ) {
    		maxSize = 4;
    	}
    	else if ( (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE > 8) && (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE < 16) ) {
    		maxSize = 8;
    	}
    	else if ( (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE > 16) && (maxSize*mSampleSize/FB_MAX_IMAGE_SIZE < 32) ) {
    		maxSize = 16;
    	}
    	else {
    		maxSize = maxSize*mSampleSize/FB_MAX_IMAGE_SIZE;
    	}
	    
    	if (maxSize != mSampleSize) {
    		mSampleSize = maxSize;
    		mBitmapOptions.inSampleSize = mSampleSize;
    		sizeOK = false;
    	}
    	
    	return sizeOK;
	}

    /**
     * Lists the user's albums into albumsData, keeps only those whose count is above zero, then
     * passes them to getFBAlbumCoverPhotos for their cover URLs. Nothing is sent without an open
     * session.
     */
    public void reqFacebookAlbumsData(final ActivityFacebookAlbumDownload act) {
		albumsData.clear();
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {

			Bundle bundle = new Bundle();
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response aResponse) {
					if (aResponse != null) {
						GraphObject gObject = aResponse.getGraphObject();
						if (gObject != null) {
							JSONObject jObject = gObject.getInnerJSONObject();
							if (jObject != null) {
								JSONArray jArray;
								try {
									// getJSONArray throws when "data" is missing, which lands in
									// the catch before any album is added.
									jArray = jObject.getJSONArray("data");
									if (jArray == null) {

									} else {
										for (int i = 0; i < jArray.length(); i++) {
											JSONObject jsonAlbum = jArray.getJSONObject(i);

											InternFacebookAlbum albumData = new InternFacebookAlbum();
											String id = jsonAlbum.getString("id");
											albumData.id = Long.valueOf(id);
											if(jsonAlbum.has("cover_photo")) {
												albumData.coverPhotoId = jsonAlbum.getString("cover_photo");
											}
											if(jsonAlbum.has("name")) {
												albumData.name = jsonAlbum.getString("name");
											}
											if(jsonAlbum.has("description")) {
												albumData.description = jsonAlbum.getString("description");
											}
											if(jsonAlbum.has("created_time")) {
												albumData.date = jsonAlbum.getString("created_time");
											}
											if (jsonAlbum.has("count")) {
												albumData.count = jsonAlbum.getLong("count");
											}
											
											// Empty albums are dropped here, so they neither
											// appear in the list nor get a cover request.
											if (albumData.count > 0) {
												albumsData.add(albumData);
											}
										}
										getFBAlbumCoverPhotos(albumsData, act);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								aResponse.getError();
							}
						}
					}
				}
			};
			// Asks for up to 99 albums in one answer; no further page is requested.
			bundle.putString("limit", "99");

			Request request = new Request(session, "me/albums", bundle, HttpMethod.GET, callback);

			if (request != null) {
				RequestAsyncTask task = new RequestAsyncTask(request);
				if (task != null) {
					task.execute();
				}
			}
		}
	}

    /**
     * Same album listing as reqFacebookAlbumsData, but it fills fbAlbumsDummyClass and looks for
     * mAlbumId from the constructor rather than the albumFbId argument. When that album is listed
     * with photos, reqFacebookPhotosId continues the flow. Otherwise only the dialog opened by the
     * constructor closes, and the edit screen is not called.
     */
    public void reqFacebookAlbumsDataForEdit(final long albumFbId) {
		fbAlbumsDummyClass.facebookAlbumsData.clear();
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {

			Bundle bundle = new Bundle();
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response aResponse) {
					if (aResponse != null) {
						GraphObject gObject = aResponse.getGraphObject();
						if (gObject != null) {
							JSONObject jObject = gObject.getInnerJSONObject();
							if (jObject != null) {
								JSONArray jArray;
								try {
									jArray = jObject.getJSONArray("data");
									if (jArray == null) {

									} else {
										for (int i = 0; i < jArray.length(); i++) {
											JSONObject jsonAlbum = jArray.getJSONObject(i);

											InternFacebookAlbum albumData = new InternFacebookAlbum();
											String id = jsonAlbum.getString("id");
											albumData.id = Long.valueOf(id);
											if(jsonAlbum.has("cover_photo")) {
												albumData.coverPhotoId = jsonAlbum.getString("cover_photo");
											}
											if(jsonAlbum.has("name")) {
												albumData.name = jsonAlbum.getString("name");
											}
											if(jsonAlbum.has("description")) {
												albumData.description = jsonAlbum.getString("description");
											}
											if(jsonAlbum.has("created_time")) {
												albumData.date = jsonAlbum.getString("created_time");
											}
											if (jsonAlbum.has("count")) {
												albumData.count = jsonAlbum.getLong("count");
											}

											if (albumData.count > 0) {
												fbAlbumsDummyClass.facebookAlbumsData.add(albumData);
											}
										}
										if (compareAlbumsID(mAlbumId, fbAlbumsDummyClass.facebookAlbumsData)) {
											reqFacebookPhotosId(mAlbumId);
										} else {
											try {
												if ((progDialog != null) && (progDialog.isShowing())) {
							                    	progDialog.dismiss();
											}
											} catch (Exception e) {
												
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								aResponse.getError();
							}
						}
					}
				}
			};
			bundle.putString("limit", "99");

			Request request = new Request(session, "me/albums", bundle, HttpMethod.GET, callback);

			if (request != null) {
				RequestAsyncTask task = new RequestAsyncTask(request);
				if (task != null) {
					task.execute();
				}
			}
		}
	}

	/**
	 * Batches one request per album for its cover photo object and copies each answer's "picture"
	 * value into the album whose coverPhotoId matches the returned id. The answers are matched
	 * against the albumsData field, and the batch callback uses mActivityFAD rather than act. When
	 * the whole batch completes, the dialog closes and FbAlbumsListTask takes albumsData; with no
	 * albums, only the dialog closes.
	 */
	public void getFBAlbumCoverPhotos(ArrayList<InternFacebookAlbum> albums, final ActivityFacebookAlbumDownload act) {
		RequestBatch requestBatch = new RequestBatch();

		for (final InternFacebookAlbum albumData : albums) {
			// The cover photo id itself is the graph path, and no parameters are sent.
			requestBatch.add(new Request(Session.getActiveSession(), albumData.coverPhotoId + "", null, null, new Request.Callback() {
				@Override
				public void onCompleted(Response aResponse) {
					if (aResponse != null) {
						GraphObject gObject = aResponse.getGraphObject();
						if (gObject != null) {
							JSONObject jObject = gObject.getInnerJSONObject();
							if (jObject != null) {
								try {
									String coverPhotoId = jObject.getString("id");
									String photoSource = jObject.getString("picture");

									for (InternFacebookAlbum albumData : albumsData) {
										// Matching by id rather than by position makes the order
										// of the batch answers irrelevant.
										if (albumData.coverPhotoId.equals(coverPhotoId)) {
											albumData.photoSource = photoSource;
											break;
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (FacebookError e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}));
		}
		if (requestBatch.size() > 0) {
			requestBatch.addCallback(new RequestBatch.Callback() {
				@Override
				public void onBatchCompleted(RequestBatch aRequests) {
				    try {
				    	if ((progDialog != null) && (progDialog.isShowing())) {
		                    if (!mActivityFAD.isFinishing()) {
				    		progDialog.dismiss();
				    		}
				    	}
				    } catch (Exception e) {
				    	
				    }

					new FbAlbumsListTask(mActivityFAD, FacebookAlbum.this, albumsData).execute(1);

					Log.i("GPA", "onBatchCompleted" + aRequests.size());
				}
			});
			requestBatch.executeAsync();
		} else {
			try {
			if ((progDialog != null) && (progDialog.isShowing())) {
                if (!mActivityFAD.isFinishing()) {
		    		progDialog.dismiss();
		    	}
		    }
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Needs the download constructor's activity; a negative albumId does nothing. Otherwise it
	 * shows the dialog and asks for up to 99 of the album's photos. It fills photosData with each
	 * id and, when present, name, source and picture, then starts
	 * FbAlbumDownloadAndStorePhotosTask.
	 */
	public void reqFacebookAlbumPhotosData(long albumId) {
		photosData.clear();
		if (albumId >= 0) {
			if (!mActivityFAD.isFinishing()) {
				if (progDialog != null) {
					progDialog.setTitle("Downloading photos");
		    		progDialog.show();
					progDialog.setIndeterminate(true);
		    	}
			}

			final Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				
				Bundle bundle = new Bundle();
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response aResponse) {
						// The dialog is closed before parsing, so it closes even when the answer
						// holds no data.
						try {
							if ((progDialog != null) && (progDialog.isShowing())) {
								if (!mActivityFAD.isFinishing()) { 
									progDialog.dismiss();
								}
							}
						} catch (Exception e) {
							
						}

						if (aResponse != null) {
							GraphObject gObject = aResponse.getGraphObject();
							if (gObject != null) {
								JSONObject jObject = gObject.getInnerJSONObject();
								JSONArray jArray;
								try {
									jArray = jObject.getJSONArray("data");
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jsonPhoto = jArray.getJSONObject(i);

										InternFacebookPhoto photoData = new InternFacebookPhoto();
										photoData.id = jsonPhoto.getString("id");
										if(jsonPhoto.has("name")) {
											photoData.name = jsonPhoto.getString("name");
										}
										if(jsonPhoto.has("source")) {
											photoData.source = jsonPhoto.getString("source");
										}
										if (jsonPhoto.has("picture")) {
											photoData.picture = jsonPhoto.getString("picture");
										}
										
										photosData.add(photoData);
									}
									new FbAlbumDownloadAndStorePhotosTask(mActivityFAD, FacebookAlbum.this, photosData).execute(1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								aResponse.getError();
							}
						}
					}
				};
				bundle.putString("limit", "99");

				Request request = new Request(session, albumId + "/photos", bundle, HttpMethod.GET, callback);
						
	        	if (request != null) {
		        	RequestAsyncTask task = new RequestAsyncTask(request);
		            if (task != null) {
		            	task.execute();
		            }
		        }
			}
		}
		return;
	}

	/**
	 * Ids of the photos now in the edited album, filled by reqFacebookPhotosId and compared by the
	 * FB_MODE_UPLOAD_NEWEST_PLUS_DELETED filter.
	 */
	private ArrayList<Long> mFbImagesID = new ArrayList<Long> ();
    /**
     * Ids below 1 do nothing. Otherwise it clears the old ids, reads the photo ids from one answer
     * of up to 99, and computes both counts from mImages. Selected images whose photos lie beyond
     * those 99 are counted as missing. The callback closes the dialog and calls
     * returnAlbumEditData whether or not the answer could be parsed.
     */
    public void reqFacebookPhotosId(final long albumFbId) {
    	mFbImagesID.clear();

		if (albumFbId >= 1) {
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {

				Bundle bundle = new Bundle();
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response aResponse) {
						if (aResponse != null) {
							GraphObject gObject = aResponse.getGraphObject();
							if (gObject != null) {
								JSONObject jObject = gObject.getInnerJSONObject();
								if (jObject != null) {
									JSONArray jArray;
									try {
										jArray = jObject.getJSONArray("data");
										if (jArray == null) {
											
										} else {
											for (int i = 0; i < jArray.length(); i++) {
												JSONObject jsonPhotos = jArray.getJSONObject(i);
												if (jsonPhotos != null) {
													String photoId = jsonPhotos.getString("id");
													mFbImagesID.add(Long.valueOf(photoId));
												}
											}
											// Number of newly added photos that are not yet in the Facebook album
											fbAlbumsDummyClass.nrOfNewest = getNrOfPhotosToBeUpload(FB_MODE_UPLOAD_NEWEST, mAlbumId, mImages);
											// Information about photos that are missing in Facebook album
											fbAlbumsDummyClass.nrOfMissing = getNrOfPhotosToBeUpload(FB_MODE_UPLOAD_NEWEST_PLUS_DELETED, mAlbumId, mImages);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									aResponse.getError();
								}
							}
						}
						// A failed request leaves nrOfNewest at -1, which the edit screen reports as
						// no data.
						try {
							if ((progDialog != null) && (progDialog.isShowing())) {
								if (!mActivityFAE.isFinishing()) {
									progDialog.dismiss();
								}
							}
						} catch (Exception e) {
							
						}
						mActivityFAE.returnAlbumEditData(fbAlbumsDummyClass);
					}
				};
				bundle.putString("limit", "99");

				Request request = new Request(session, albumFbId + "/photos", bundle, HttpMethod.GET, callback);

	        	if (request != null) {
		        	RequestAsyncTask task = new RequestAsyncTask(request);
		            if (task != null) {
		            	task.execute();
		            }
		        }
			}			
		}
	}

	/**
	 * Synchronous: it blocks on facebookAgent.request and returns the "source" value of each
	 * listed photo, in the order of the answer. The request is sent before albumFbId is checked. A
	 * negative id or an empty answer gives an empty list, and a parse error returns the sources
	 * read up to that point.
	 */
	public ArrayList<String> getFacebookPhotosSource(FacebookAgent facebookAgent, long albumFbId) {
		String response = facebookAgent.request(albumFbId + "/photos");
		ArrayList<String> photosId = new ArrayList<String> ();

		if (albumFbId >= 0 && response != null && response != "") {
			JSONObject json;
			JSONArray jArray;
			try {
				json = Util.parseJson(response);
				jArray = json.getJSONArray("data");
				for (int i = 0; i < jArray.length(); i++) {
					photosId.add(jArray.getJSONObject(i).getString("source"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
			}
		}

		return photosId;
	}

	/**
	 * Returns "" for a negative id and otherwise the photo's "picture" value. If the answer cannot
	 * be parsed, the raw answer text is returned, because photoSource starts as the answer; a null
	 * answer comes back as null.
	 */
	public String getFacebookPhotoSource(FacebookAgent facebookAgent, long photoId) {

		if (photoId < 0) {
			return "";
		}

		String response = facebookAgent.request(photoId + "");
		String photoSource = response;

		if (response != null && response != "") {
			JSONObject json;
			try {
				json = Util.parseJson(response);
				photoSource = json.getString("picture");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
			}
		}

		return photoSource;
	}
	
	/**
	 * Downloads and decodes the image at photoSource at full size, blocking until done. It returns
	 * null for an empty or null source, a bad URL, a read error or data that does not decode.
	 */
	public Bitmap getFacebookAlbumPhoto(String photoSource) {
		
		URL url = null;
		Bitmap bmp = null;
		
		if(photoSource != "" && photoSource != null) {
			try {
				url = new URL(photoSource);
				InputStream in = url.openConnection().getInputStream();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (MalformedURLException e) {
				bmp = null;
				e.printStackTrace();				
			} catch (IOException e) {
				bmp = null;
				e.printStackTrace();
			}

		}
		return bmp;		
	}
	
}
