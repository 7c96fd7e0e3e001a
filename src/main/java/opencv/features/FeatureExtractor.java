/*
 * Builds ORB keypoints and descriptors for a list of image entries, all inside the constructor.
 * The constructor loads OpenCV, decodes the file held at index 1 of each entry into a Mat,
 * converts its colour, and then detects and computes features. Results are appended to images,
 * keypoints and descriptors, so index i of each list belongs to entry i. If OpenCV fails to load,
 * the lists stay empty. Afterwards, when the static flag is set, it asks the foreground activity
 * for storage permissions.
 */
package opencv.features;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.camera.marker.MarkerDetector;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.Feature2D;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;

public class FeatureExtractor implements FeatureProvider {
	/**
	 * False by default, so the permission request at the end of the constructor is skipped unless
	 * something sets this first.
	 */
	public static Boolean needsStoragePermission = false;
	public ArrayList<ArrayList> imageEntries = null;
	public List<Mat> images = new ArrayList<>();
	public List<MatOfKeyPoint> keypoints = new ArrayList<>();
	public List<Mat> descriptors = new ArrayList<>();
	public Feature2D detector;
	public Feature2D extractor;

	public MarkerDetector.MarkerListener listener = null;

	/**
	 * A null entries list throws once OpenCV has loaded, because the loop iterates it directly.
	 */
	public FeatureExtractor(ArrayList<ArrayList> entries) {
		super();

		this.imageEntries = entries;

		// Loads the bundled OpenCV native libraries
		boolean result = OpenCVLoader.initDebug();

		if (result) {

			// Separate ORB instances are used, one for detection and one for descriptor
			// computation.
			detector = ORB.create();
			extractor = ORB.create();

			images.clear();
			keypoints.clear();
			descriptors.clear();

			// Each entry must hold a File at index 1; a shorter entry or a non-File element there
			// throws and aborts construction.
			for (ArrayList entry : this.imageEntries) {

				Mat img = new Mat();

				MatOfKeyPoint imageKeypoints = new MatOfKeyPoint();
				// This local shadows the descriptors field, which is why the appends below use
				// this.descriptors.
				Mat descriptors = new Mat();

				Bitmap bitmap = BitmapFactory.decodeFile(((File)entry.get(1)).getPath());

				// An undecodable file keeps its slot with empty data so the lists stay parallel.
				if (bitmap == null) {
					images.add(img);
					keypoints.add(imageKeypoints);
					this.descriptors.add(descriptors);
					continue;
				}

				// A bitmap whose format is not one of the public Bitmap.Config values reports
				// null. It is copied to ARGB_8888 so that bitmapToMat receives a supported layout.
				if(bitmap.getConfig() == null) {
					Bitmap.Config config = Bitmap.Config.ARGB_8888;

					bitmap = bitmap.copy(config, false);
				}

				// Passing false leaves premultiplied alpha as it is.
				Utils.bitmapToMat(bitmap, img, false);

				Imgproc.cvtColor(img, img, 6);

				detector.detect(img, imageKeypoints);
				extractor.compute(img, imageKeypoints, descriptors);

				images.add(img);
				keypoints.add(imageKeypoints);
				this.descriptors.add(descriptors);
			}

		}

		if (needsStoragePermission) {
			Activity current = AppUtils.getForegroundActivity();

			String[] permissions = new String[] {
			  Manifest.permission.READ_EXTERNAL_STORAGE,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE
			};

			// Only the write permission is checked. When it is missing, both permissions are
			// requested together with request code 1.
			if (ContextCompat.checkSelfPermission(current, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(current, permissions, 1);
			}
		}
	}
}
