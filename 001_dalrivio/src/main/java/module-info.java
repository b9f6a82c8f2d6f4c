module astropixelprocessor {
	requires java.desktop;
	// jdk.unsupported gives this module access to internal APIs such as sun.misc.Unsafe.
	requires jdk.unsupported;
	requires jdk.management;
	requires jdk.accessibility;
	requires jdk.charsets;
	requires java.logging;
	requires java.prefs;
	requires org.jetbrains.annotations;
	requires ejml.all;
	requires jogl.all;
	requires gluegen.rt;
	requires jfreechart;
	requires jcommon;
	requires javaobjectivecbridge;
	requires com.formdev.flatlaf;
	requires nom.tam.fits;
	requires metadata.extractor;
	requires imageio.ext.tiff;
	requires org.apache.commons.imaging;
	requires JTransforms;
	requires jai.imageio;
	requires JLargeArrays;
}
