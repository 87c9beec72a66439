/*
 * Plain data holder: the inner ElementDO carries one reading's fields. It is non-static, so each
 * ElementDO needs an enclosing ScanDataDO instance.
 */
package com.teldezo.tpms.data;

public class ScanDataDO {
    public class ElementDO
    {
        public String Major;
        public float Pressure;
        public float Temperature;
        public boolean IsStatusError;
        public boolean IsLowBattery;
        public boolean IsDecompressionError;
        public long TimeInMillion;
        public ElementDO()
        {
            IsDecompressionError=false;
        }

    }
}
