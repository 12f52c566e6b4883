// Stand-in for the platform's bill status: the status the module sets by name (C, audited).
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
