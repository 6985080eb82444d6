/*
 * Marks the voxels of a sub-volume in a BitSet that limit region growing: voxels inside a box
 * hanging below a four-corner occlusion plane, and voxels within a sphere around each condyle
 * landmark. updateStartingVolume must run before any marking call, because it sets the sub-volume
 * size, its corner, the pixel size and the root depth that every call uses. World millimetre
 * points are converted to root voxel coordinates. Each sub-volume voxel is shifted by
 * segmentCorner_ into that same frame before it is tested. Bits are only ever set, so successive
 * calls build up the union of all regions.
 */
package torrotor.segmentation;

import java.util.BitSet;

import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import torrotor.module.ImageController;
import torrotor.surgery.SurgeryMath;

import sellemex.types.AnatomicLandmark;

public class JawSegmentationRegionGrowStartingVolume
{
	// offset to lowest side of occlusion plane
	double planeThickness_;
	/**
	 * Sphere radius in voxels; e.g. radius 10 mm at 0.2 mm pixels gives 50.
	 */
	double radiusInVoxels_;
	double radius_;

	/**
	 * Box edges in root voxel coordinates, running from corner 0 towards corners 3, 1 and 4; they
	 * stay null until markOcclusionLimitingVolume receives corners.
	 */
	Vector3d u_=null, v_=null, w_ = null;
	Vector3d  occlusionPlaneCorner_ =null;
	/**
	 * Squared edge lengths, cached so that isInsideCuboid can compare projections without square
	 * roots.
	 */
	double dot_u_, dot_v_, dot_w_;
	
	ImageController imageController_;

	AnatomicLandmark left_condyle_;
	AnatomicLandmark right_condyle_;
	
	int xs_;
	int ys_;
	int zs_;
	/**
	 * Root volume depth, used to mirror z when converting world points.
	 */
	int root_zs_;
	/**
	 * Origin of the sub-volume within the root volume.
	 */
	javax.vecmath.Point3i segmentCorner_;
	double pixelSizeInMM_;
	
	public JawSegmentationRegionGrowStartingVolume(ImageController controller, double radius, double thickness)
	{
		imageController_ = controller;
		radius_ = radius;
		planeThickness_ = thickness;
	}
	
	public void updateStartingVolume(Point3i corner, int xs, int ys, int zs)
	{
		segmentCorner_ = corner;
		root_zs_ = imageController_.getVoxelCube(0).getSizeZ();
		pixelSizeInMM_ = imageController_.getVoxelCube(0).getPixelSizeMM();

		radiusInVoxels_ = radius_ * 1.0/imageController_.getVoxelCube(0).getPixelSizeMM();
		
		xs_ = xs;
		ys_ = ys;
		zs_ = zs;
	}

	public void markOcclusionLimitingVolume(javax.vecmath.Point3d[] upperCorners, BitSet regionGrowLimitingVolume)
	{
		if (upperCorners != null)
		{
			// Slots 0 to 3 hold the upper corners and slots 4 to 7 their thickness-shifted copies,
			// so w_ spans the thickness below corner 0.
			javax.vecmath.Point3d [] cornersInVoxels = getCornersInVoxels(upperCorners);
			occlusionPlaneCorner_ = new Vector3d(cornersInVoxels[0]);
			// edge
			u_ = new Vector3d(cornersInVoxels[3]);
			u_.sub(occlusionPlaneCorner_);
			v_ = new Vector3d(cornersInVoxels[1]);
			v_.sub(occlusionPlaneCorner_);
			// thickness
			w_ = new Vector3d(cornersInVoxels[4]);
			w_.sub(occlusionPlaneCorner_);

			dot_u_ = u_.dot(u_);
			dot_v_ = v_.dot(v_);
			dot_w_ = w_.dot(w_);			
		
			markVoxelsUnderOcclusionPlane(regionGrowLimitingVolume);			
		}
	}

	public void markRightCondyleLimitingVolume(AnatomicLandmark right_condyle,BitSet regionGrowLimitingVolume)
	{
		right_condyle_ = right_condyle;
		if (right_condyle_ != null)
		{
			javax.vecmath.Point3d p = right_condyle_.getPoint();
			// Shifts the landmark 2 along world z before conversion; because voxel z is mirrored,
			// this lowers voxel z.
			p.z += 2.0;
			javax.vecmath.Point3d voxel_point = getWorldPointAsVoxelPoint(p);
			
			// Add radius to Z direction to make sphere volume cover quite a lot
			voxel_point.z += radiusInVoxels_;
			markVoxelsAroundCondyles(voxel_point, regionGrowLimitingVolume);
		}
	}

	public void markLeftCondyleLimitingVolume(AnatomicLandmark left_condyle,BitSet regionGrowLimitingVolume)
	{
		left_condyle_ = left_condyle;
		if (left_condyle_ != null)
		{
			javax.vecmath.Point3d p = left_condyle_.getPoint();
			p.z += 2.0;
			javax.vecmath.Point3d voxel_point = getWorldPointAsVoxelPoint(p);
			// Add radius to Z direction to make sphere volume cover quite a lot
			voxel_point.z += radiusInVoxels_;
			markVoxelsAroundCondyles(voxel_point, regionGrowLimitingVolume);
			
		}
	}

	private javax.vecmath.Point3d  [] getCornersInVoxels(javax.vecmath.Point3d  [] upperCorners)
	{
	    // Lower corners are the upper ones offset by this normal scaled by planeThickness_, so the
	    // side they fall on follows the order of the first three corners.
	    javax.vecmath.Vector3f N = SurgeryMath.getPlaneNormal(upperCorners[0], upperCorners[1], upperCorners[2]);

		Vector3d thickness = new Vector3d(N);
		thickness.scale(planeThickness_);
		javax.vecmath.Point3d [] lowerCorners = new javax.vecmath.Point3d [4];
		lowerCorners[0] = new javax.vecmath.Point3d(upperCorners[0]); 
		lowerCorners[0].add(thickness);

		lowerCorners[1] = new javax.vecmath.Point3d(upperCorners[1]); 
		lowerCorners[1].add(thickness);

		lowerCorners[2] = new javax.vecmath.Point3d(upperCorners[2]); 
		lowerCorners[2].add(thickness);

		lowerCorners[3] = new javax.vecmath.Point3d(upperCorners[3]); 
		lowerCorners[3].add(thickness);
		
		javax.vecmath.Point3d  [] cornersInVoxels = new javax.vecmath.Point3d  [8];
		// Expects exactly four upper corners.
		for(int i=0;i<upperCorners.length;i++)
		    cornersInVoxels[i] = new javax.vecmath.Point3d(getWorldPointAsVoxelPoint(upperCorners[i])) ;

		for(int i=0;i<lowerCorners.length;i++)
		    cornersInVoxels[i+4] = new javax.vecmath.Point3d (getWorldPointAsVoxelPoint(lowerCorners[i])) ;
		
		return cornersInVoxels;
	}
		
	private boolean isInsideCuboid(javax.vecmath.Point3d p)
	{
		Vector3d pv = new Vector3d(p);
		
		pv.sub(occlusionPlaneCorner_);

		// A point is inside when its projection on each edge lies between the corner and the edge
		// end; e.g. u_=(10,0,0) gives dot_u_=100, so pv=(5,0,0) scores 50 and passes, while
		// pv=(12,0,0) scores 120 and fails.
		if (pv.dot(u_)<0.0 || pv.dot(u_)>dot_u_) 
			return false;

		if (pv.dot(v_)<0.0 || pv.dot(v_)>dot_v_) 
			return false;

		if (pv.dot(w_)<0.0 || pv.dot(w_)>dot_w_) 
			return false;
		
		return true;
	}
	
	private javax.vecmath.Point3d getWorldPointAsVoxelPoint(javax.vecmath.Point3d p)
	{
		// convert Point3d to voxel coordinates
		javax.vecmath.Point3d voxel_point  = new javax.vecmath.Point3d(p);
		voxel_point.scale(1.0/pixelSizeInMM_);

		// Scales to voxels, then mirrors z about the root depth; e.g. pixel 0.2 mm, root_zs_ 400
		// and z 20 mm give 100, stored as 300.
		voxel_point.z = (float) (root_zs_ - voxel_point.z);  

		return voxel_point;
	}
	
	private void markVoxelsUnderOcclusionPlane(BitSet regionGrowLimitingVolume)
	{
		javax.vecmath.Point3d pInRoot = new javax.vecmath.Point3d();
		for(int z=0;z<zs_;z++)
		for(int y=0;y<ys_;y++)
		for(int x=0;x<xs_;x++)
		{
            pInRoot = new javax.vecmath.Point3d(x,y,z);
			
			// Moves local indices into the root frame the corners were converted into.
			pInRoot.x += segmentCorner_.x;
			pInRoot.y += segmentCorner_.y;
			pInRoot.z += segmentCorner_.z;
			
			if (isInsideCuboid(pInRoot))
			{
				// The bit index uses local coordinates in row-major order with x fastest.
				regionGrowLimitingVolume.set(z*ys_*xs_+y*xs_+x, true);
			}
		}		
	}

	private void markVoxelsAroundCondyles(javax.vecmath.Point3d cephPoint, BitSet regionGrowLimitingVolume)
	{
		double distance;
		javax.vecmath.Point3d pInRoot;
		
		for(int z=0;z<zs_;z++)
		for(int y=0;y<ys_;y++)
		for(int x=0;x<xs_;x++)
		{
			pInRoot = new javax.vecmath.Point3d(x,y,z);
			pInRoot.x += segmentCorner_.x;
			pInRoot.y += segmentCorner_.y;
			pInRoot.z += segmentCorner_.z;
			
			distance = cephPoint.distance(pInRoot);

			// Strict comparison leaves out voxels exactly at the radius.
			if (distance < radiusInVoxels_)
			{
				regionGrowLimitingVolume.set(z*ys_*xs_+y*xs_+x, true);
			}
		}		
	}
}
