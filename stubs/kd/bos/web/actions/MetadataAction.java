package kd.bos.web.actions;

/** Stand-in for the platform's MetadataAction: the class whose class loader serves the web help resources. */
public class MetadataAction {
}
