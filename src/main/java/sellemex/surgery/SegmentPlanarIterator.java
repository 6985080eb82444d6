/*
 * Walks a plane of sample points through one segment's voxel grid, one scanline at a time. The
 * constructor maps a world start point and world per-pixel x and y steps into the segment's
 * coordinates and then into voxel units. setRow places the cursor at the start of scanline y, and
 * each next call samples there and advances one x step. Callers must call setRow before each run
 * of next calls.
 */
package sellemex.surgery;

import javax.vecmath.Point3d;

import sellemex.types.CBoneSegment;

public class SegmentPlanarIterator {
	Point3d startPosInSegment_; // position of the first plane pixel in segment voxel coords 
	Point3d xStrideInSegment_; // stride in x for next pixel
	Point3d yStrideInSegment_; // stride in y for next scanline
	Point3d pos_; // our current position in the segment voxels
	
	CBoneSegment s_;
	short[][] rootData_;
	
	double onePerXRes_;
	double onePerYRes_;
	double onePerZRes_;
	

	public SegmentPlanarIterator(short rootData[][], CBoneSegment s, Point3d startPos, Point3d xStride, Point3d yStride) {
		rootData_ = rootData;
		s_ = s; 
		
		onePerXRes_ = 1f / s.getXRes();
		onePerYRes_ = 1f / s.getYRes();
		onePerZRes_ = 1f / s.getZRes();
		
		
		startPosInSegment_ = s.worldToSegment(startPos);
		
		// strides are obtained by transforming offset world points into segment space
		Point3d temp = new Point3d(startPos);
		temp.add(xStride);
		xStrideInSegment_ = s.worldToSegment(temp);
		// Subtracting the mapped start cancels any constant offset the mapping adds, leaving only
		// how the step itself is mapped.
		xStrideInSegment_.sub(startPosInSegment_);
		
		temp = new Point3d(startPos);
		temp.add(yStride);
		yStrideInSegment_ = s.worldToSegment(temp);
		yStrideInSegment_.sub(startPosInSegment_);

		
		// since trilinear filtering will assume positions in voxels not mm, we scale our voxel vectors down:
		startPosInSegment_.x *= onePerXRes_;
		// For example, a step of 0.5 along an axis with resolution 0.25 becomes 2 voxels.
		startPosInSegment_.y *= onePerYRes_;
		startPosInSegment_.z *= onePerZRes_;
		
		xStrideInSegment_.x  *= onePerXRes_;
		xStrideInSegment_.y  *= onePerYRes_;
		xStrideInSegment_.z  *= onePerZRes_;
		
		yStrideInSegment_.x  *= onePerXRes_;
		yStrideInSegment_.y  *= onePerYRes_;
		yStrideInSegment_.z  *= onePerZRes_;
		
		
		pos_ = new Point3d();
		setRow(0);
	}
		

	/**
	 * Only the start moves: the strides keep their old values, and pos_ is not touched until the
	 * next setRow.
	 */
	void setStartPos(Point3d startPos) {
		startPosInSegment_ = s_.worldToSegment(startPos);
		startPosInSegment_.x *= onePerXRes_;
		startPosInSegment_.y *= onePerYRes_;
		startPosInSegment_.z *= onePerZRes_;
	}
	
	public void setRow(int y) {
		// The position for scanline y is the start plus y times the y-stride, so y=3 puts the
		// cursor three y steps from the start.
		pos_.x = startPosInSegment_.x + yStrideInSegment_.x*y;
		pos_.y = startPosInSegment_.y + yStrideInSegment_.y*y;
		pos_.z = startPosInSegment_.z + yStrideInSegment_.z*y;
	}


	public double next() {
		// Samples before advancing, so the first next after setRow reads the row's first pixel.
		double val = s_.getValueTrilinearInSegmentVoxel(rootData_, pos_.x, pos_.y, pos_.z);
		pos_.x += xStrideInSegment_.x;
		pos_.y += xStrideInSegment_.y;
		pos_.z += xStrideInSegment_.z;
		return val;
	}
	
	/**
	 * Same walk as next, but reads through getValueInSegmentVoxel without rootData_.
	 */
	double nextNearest() {
		double val = s_.getValueInSegmentVoxel(pos_.x, pos_.y, pos_.z);
		pos_.x += xStrideInSegment_.x;
		pos_.y += xStrideInSegment_.y;
		pos_.z += xStrideInSegment_.z;
		return val;		
	}
	
}
