package kd.bos.entity.property;

/** Stand-in for the platform's BasedataProp: a reference to one row of a base data entity. */
public class BasedataProp extends RefBillProp {
}
