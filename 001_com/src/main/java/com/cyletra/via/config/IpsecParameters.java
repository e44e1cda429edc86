/*
 * Mutable holder of one IPsec map's settings and its list of transform sets, with value equality
 * and a readable toString.
 */
package com.cyletra.via.config;

import java.util.List;

public class IpsecParameters
{
    public String mapName;
    public int mapNumber;
    public int groupType;
    public String lifeTimeUnits;
    public int lifeTime;
    public int numberTransforms;
    /**
     * Compared with List.equals, which needs the same size and pairwise-equal IpsecTransformSet
     * entries in the same order.
     */
    public List<IpsecTransformSet> transformSets;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof IpsecParameters))
        {
            return false;
        }

        IpsecParameters that = (IpsecParameters)o;

        return !(mapName == null ? that.mapName != null : !mapName.equals(that.mapName))
            && mapNumber == that.mapNumber
            && groupType == that.groupType
            && !(lifeTimeUnits == null ? that.lifeTimeUnits != null : !lifeTimeUnits.equals(that.lifeTimeUnits))
            && lifeTime == that.lifeTime
            && numberTransforms == that.numberTransforms
            && !(transformSets == null ? that.transformSets != null : !transformSets.equals(that.transformSets));
    }

    @Override
    public int hashCode()
    {
        // Always throws, so placing an instance in a HashMap or HashSet fails.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        // String fields are single-quoted, and a null one shows as 'null'. transformSets prints
        // through each element's toString, for example transformSets=[IpsecTransformSet{name='a',
        // ...}].
        return "IpsecParameters{" +
            "mapName='" + mapName + '\'' +
            ", mapNumber=" + mapNumber +
            ", groupType=" + groupType +
            ", lifeTimeUnits='" + lifeTimeUnits + '\'' +
            ", lifeTime=" + lifeTime +
            ", numberTransforms=" + numberTransforms +
            ", transformSets=" + transformSets +
            '}';
    }
}
