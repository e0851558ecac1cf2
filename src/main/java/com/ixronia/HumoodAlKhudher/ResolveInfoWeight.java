package com.ixronia.HumoodAlKhudher;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveInfoWeight
    implements Comparable
{
    public ResolveInfoWeight(ChooserHistoryModel chooserhistorymodel, ResolveInfo resolveinfo)
    {
        historyModel = chooserhistorymodel;
        resolveInfo = resolveinfo;
    }

    /**
     * Sorts by descending weight using raw float bits. For non-negative weights the bits rise with
     * the value, so 2.0f sorts before 1.0f.
     */
    public final int compareTo(Object obj)
    {
        return Float.floatToIntBits(((ResolveInfoWeight)obj).weight) - Float.floatToIntBits(weight);
    }

    /**
     * Only weight decides equality, so entries with different resolveInfo but the same weight are
     * equal. This matches compareTo and hashCode.
     */
    public final boolean equals(Object obj)
    {
        boolean flag;
        if (this == obj)
            flag = true;
        else
        if (obj == null)
            flag = false;
        else
        if (getClass() != obj.getClass())
            flag = false;
        else
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(((ResolveInfoWeight)obj).weight))
            flag = false;
        else
            flag = true;
        return flag;
    }

    public final int hashCode()
    {
        // Built only from the weight bits, so equal objects always share a hash.
        return Float.floatToIntBits(weight) + 31;
    }

    public final String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("[");
        stringbuilder.append("resolveInfo:").append(resolveInfo.toString());
        // BigDecimal prints the exact binary value, so 0.1f appears as
        // 0.100000001490116119384765625.
        stringbuilder.append("; weight:").append(new BigDecimal(weight));
        stringbuilder.append("]");
        return stringbuilder.toString();
    }

    final ChooserHistoryModel historyModel;
    public float weight;
    public final ResolveInfo resolveInfo;
}
