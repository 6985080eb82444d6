/*
 * Stand-in for the outside DICOM toolkit's AttributeList: the attributes of a data set, kept in
 * tag order. It reads DICOM Part 10 files and streams (file meta information, then the data set
 * in implicit or explicit VR little endian or deflated explicit VR little endian, with sequences
 * and items of defined or undefined length, and native or encapsulated pixel data) and writes them
 * back in the same forms.
 */
package com.lansazo.dicom;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AttributeList extends TreeMap<AttributeTag, Attribute> {

	private static final long serialVersionUID = 1L;

	/** Implementation Class UID written to file meta information and association requests. */
	public static final String IMPLEMENTATION_CLASS_UID = "2.25.40079010798413715554500719971253317421";

	private static final long UNDEFINED = 0xffffffffL;

	/** Little endian reads that count the bytes used. */
	private static final class In {
		private final InputStream s;
		private long pos;

		In(InputStream s) {
			this.s = s;
		}

		int u8() throws IOException {
			int b = s.read();
			if (b < 0) {
				throw new EOFException();
			}
			pos++;
			return b;
		}

		int u16() throws IOException {
			return u8() | u8() << 8;
		}

		long u32() throws IOException {
			return u16() | (long) u16() << 16;
		}

		byte[] bytes(long n) throws IOException {
			byte[] b = s.readNBytes((int) n);
			if (b.length < n) {
				throw new EOFException();
			}
			pos += n;
			return b;
		}
	}

	public Attribute put(Attribute a) {
		return put(a.getTag(), a);
	}

	public void read(DicomInputStream din) throws IOException, DicomException {
		read(din, null);
	}

	/** Reads the meta information (if any, and not read yet) and the data set up to stopAtTag. */
	public void read(DicomInputStream din, AttributeTag stopAtTag) throws IOException, DicomException {
		readOnlyMetaInformationHeader(din);
		String ts = din.getTransferSyntaxToReadDataSet();
		if (TransferSyntax.ExplicitVRBigEndian.equals(ts) || TransferSyntax.BzipExplicitVRLittleEndian.equals(ts)) {
			throw new DicomException("Transfer syntax not supported: " + ts);
		}
		InputStream s = TransferSyntax.DeflatedExplicitVRLittleEndian.equals(ts) ? new InflaterInputStream(din, new Inflater(true)) : din;
		readElements(new In(s), -1, !TransferSyntax.isImplicitVR(ts), stopAtTag, null, false);
	}

	public void readOnlyMetaInformationHeader(DicomInputStream din) throws IOException, DicomException {
		if (din.haveMetaHeader() && !din.metaRead) {
			readElements(new In(din), -1, true, null, null, true);
			din.metaRead = true;
			String ts = Attribute.getSingleStringValueOrNull(this, TagFromName.TransferSyntaxUID);
			if (ts != null) {
				din.setTransferSyntaxToReadDataSet(ts);
			}
		}
	}

	/**
	 * Reads elements until length bytes are used, or for length -1 until the end of the stream or
	 * an item delimiter. Meta information stops before the first element not in group 0002;
	 * stopAt stops before the first element at or past it. Returns whether stopAt was reached.
	 */
	private boolean readElements(In in, long length, boolean explicit, AttributeTag stopAt, SpecificCharacterSet scs, boolean meta)
			throws IOException, DicomException {
		long end = in.pos + length;
		while (length < 0 || in.pos < end) {
			if (meta) {
				in.s.mark(8);
			}
			int first = in.s.read();
			if (first < 0) {
				if (length < 0) {
					return false;
				}
				throw new EOFException();
			}
			in.pos++;
			int group = first | in.u8() << 8;
			if (meta && group != 2) {
				in.s.reset();
				in.pos -= 2;
				return false;
			}
			int element = in.u16();
			if (group == 0xfffe) {
				in.u32();
				if (element == 0xe00d || element == 0xe0dd) {
					return false;
				}
				continue;
			}
			AttributeTag tag = new AttributeTag(group, element);
			if (stopAt != null && tag.compareTo(stopAt) >= 0) {
				return true;
			}
			String vr;
			long vl;
			if (explicit) {
				vr = new String(new byte[] { (byte) in.u8(), (byte) in.u8() }, StandardCharsets.ISO_8859_1);
				if (Attribute.isLongVR(vr)) {
					in.u16();
					vl = in.u32();
				} else {
					vl = in.u16();
				}
			} else {
				vr = TagFromName.getVR(tag);
				vl = in.u32();
			}
			Attribute a;
			if (tag.equals(TagFromName.PixelData)) {
				PixelDataAttribute p = new PixelDataAttribute(vr, Attribute.getSingleIntegerValueOrDefault(this, TagFromName.NumberOfFrames, 1));
				if (vl == UNDEFINED) {
					p.setFragments(readItems(in, tag, vl, explicit, null));
				} else {
					p.setValues(in.bytes(vl));
				}
				a = p;
			} else if (vr.equals("SQ") || vl == UNDEFINED) {
				SequenceAttribute sq = new SequenceAttribute(tag);
				// a UN sequence of undefined length is encoded in implicit VR
				AttributeList.<AttributeList>readItems(in, tag, vl, explicit && !vr.equals("UN"), scs).forEach(sq::addItem);
				a = sq;
			} else {
				a = newAttribute(tag, vr, scs);
				a.setValueBytes(in.bytes(vl));
			}
			put(a);
			if (tag.equals(TagFromName.SpecificCharacterSet)) {
				scs = new SpecificCharacterSet(a.getStringValues());
			}
		}
		return false;
	}

	/**
	 * Reads the items of a sequence (scs given) or of encapsulated pixel data (scs null, each item a
	 * fragment) up to length bytes or the sequence delimiter.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> readItems(In in, AttributeTag tag, long length, boolean explicit, SpecificCharacterSet scs)
			throws IOException, DicomException {
		List<Object> items = new ArrayList<>();
		long end = in.pos + length;
		while (length == UNDEFINED || in.pos < end) {
			int group = in.u16();
			int element = in.u16();
			long itemLength = in.u32();
			if (group == 0xfffe && element == 0xe0dd) {
				break;
			}
			if (group != 0xfffe || element != 0xe000) {
				throw new DicomException("Bad item in " + tag);
			}
			if (tag.equals(TagFromName.PixelData)) {
				items.add(in.bytes(itemLength));
			} else {
				AttributeList item = new AttributeList();
				item.readElements(in, itemLength == UNDEFINED ? -1 : itemLength, explicit, null, scs, false);
				items.add(item);
			}
		}
		return (List<T>) items;
	}

	static Attribute newAttribute(AttributeTag tag, String vr, SpecificCharacterSet scs) {
		switch (vr) {
		case "PN":
			return new PersonNameAttribute(tag, scs);
		case "IS":
			return new IntegerStringAttribute(tag);
		case "US": case "SS": case "UL": case "SL": case "FL": case "FD": case "AT": case "SV": case "UV":
			return new NumericAttribute(tag, vr);
		case "OB": case "OW": case "OF": case "OD": case "OL": case "OV": case "UN":
			return new OtherByteAttribute(tag, vr);
		default:
			return new StringAttribute(tag, vr, scs);
		}
	}

	/**
	 * Writes the data set in the given transfer syntax, after a preamble and file meta information
	 * when useMeta is set (the list's own group 0002 attributes, completed from the data set).
	 */
	public void write(OutputStream out, String transferSyntaxUID, boolean useMeta, boolean useBufferedStream) throws IOException, DicomException {
		PixelDataAttribute pixels = get(TagFromName.PixelData) instanceof PixelDataAttribute ? (PixelDataAttribute) get(TagFromName.PixelData) : null;
		boolean encapsulated = pixels != null && pixels.getFragments() != null;
		boolean deflated = TransferSyntax.DeflatedExplicitVRLittleEndian.equals(transferSyntaxUID);
		if (transferSyntaxUID == null || TransferSyntax.ExplicitVRBigEndian.equals(transferSyntaxUID)
				|| TransferSyntax.BzipExplicitVRLittleEndian.equals(transferSyntaxUID)
				|| pixels != null && TransferSyntax.isEncapsulated(transferSyntaxUID) != encapsulated) {
			throw new DicomException("Cannot write these pixel data in transfer syntax " + transferSyntaxUID);
		}
		OutputStream o = useBufferedStream ? new BufferedOutputStream(out) : out;
		if (useMeta) {
			AttributeList meta = new AttributeList();
			meta.putAll(subMap(new AttributeTag(2, 1), new AttributeTag(3, 0)));
			if (!meta.containsKey(TagFromName.FileMetaInformationVersion)) {
				OtherByteAttribute version = new OtherByteAttribute(TagFromName.FileMetaInformationVersion);
				version.setValues(new byte[] { 0, 1 });
				meta.put(version);
			}
			meta.putIfAbsent(TagFromName.MediaStorageSOPClassUID, StringAttribute.of(TagFromName.MediaStorageSOPClassUID, "UI",
					Attribute.getSingleStringValueOrEmptyString(this, TagFromName.SOPClassUID)));
			meta.putIfAbsent(TagFromName.MediaStorageSOPInstanceUID, StringAttribute.of(TagFromName.MediaStorageSOPInstanceUID, "UI",
					Attribute.getSingleStringValueOrEmptyString(this, TagFromName.SOPInstanceUID)));
			meta.put(StringAttribute.of(TagFromName.TransferSyntaxUID, "UI", transferSyntaxUID));
			meta.putIfAbsent(TagFromName.ImplementationClassUID, StringAttribute.of(TagFromName.ImplementationClassUID, "UI", IMPLEMENTATION_CLASS_UID));
			ByteArrayOutputStream group = new ByteArrayOutputStream();
			writeAttributes(meta.values(), group, true);
			o.write(new byte[128]);
			o.write("DICM".getBytes(StandardCharsets.ISO_8859_1));
			NumericAttribute.of(TagFromName.FileMetaInformationGroupLength, "UL", group.size()).write(o, true);
			group.writeTo(o);
		}
		DeflaterOutputStream d = deflated ? new DeflaterOutputStream(o, new Deflater(Deflater.DEFAULT_COMPRESSION, true)) : null;
		List<Attribute> dataSet = new ArrayList<>(values());
		dataSet.removeIf(a -> a.getTag().getGroup() == 2);
		writeAttributes(dataSet, d != null ? d : o, !TransferSyntax.isImplicitVR(transferSyntaxUID));
		if (d != null) {
			d.finish();
		}
		o.flush();
	}

	/** Writes the attributes in order, leaving out group lengths. */
	static void writeAttributes(Collection<Attribute> attributes, OutputStream o, boolean explicit) throws IOException, DicomException {
		for (Attribute a : attributes) {
			if (a.getTag().getElement() != 0) {
				a.write(o, explicit);
			}
		}
	}

	/**
	 * The attribute named tag that applies to the given frame: from the data set itself, or from a
	 * functional group macro in the per-frame or the shared functional groups sequence.
	 */
	Attribute getFrameAttribute(int frame, AttributeTag tag) {
		Attribute a = get(tag);
		for (AttributeTag groups : new AttributeTag[] { TagFromName.PerFrameFunctionalGroupsSequence, TagFromName.SharedFunctionalGroupsSequence }) {
			Attribute sq = get(groups);
			if (a == null && sq instanceof SequenceAttribute && ((SequenceAttribute) sq).getNumberOfItems() > 0) {
				SequenceAttribute s = (SequenceAttribute) sq;
				AttributeList item = s.getItem(groups == TagFromName.SharedFunctionalGroupsSequence ? 0 : Math.min(frame, s.getNumberOfItems() - 1)).getAttributeList();
				for (Attribute macro : item.values()) {
					if (a == null && macro instanceof SequenceAttribute && ((SequenceAttribute) macro).getNumberOfItems() > 0) {
						a = ((SequenceAttribute) macro).getItem(0).getAttributeList().get(tag);
					}
				}
			}
		}
		return a;
	}
}
