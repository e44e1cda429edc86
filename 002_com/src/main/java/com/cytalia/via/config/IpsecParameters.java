/*
 * Holds one ipsec section of the config: map, group, lifetime and an ordered list of transform
 * sets. ViaConfig.equals compares its ipsecParams through equals here, so a change in any of the
 * seven fields counts as a different config.
 */
package com.cytalia.via.config;

import java.util.List;

public class IpsecParameters {
    public String mapName;
    public int mapNumber;
    public int groupType;
    public String lifeTimeUnits;
    public int lifeTime;
    public int numberTransforms;
    /**
     * Equality compares elements in order using their own equals, as IpsecTransformSet provides.
     */
    public List<IpsecTransformSet> transformSets;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IpsecParameters)) return false;

        IpsecParameters that = (IpsecParameters) o;

        if (mapName != null ? !mapName.equals(that.mapName) : that.mapName != null) return false;
        if (mapNumber != that.mapNumber) return false;
        if (groupType != that.groupType) return false;
        if (lifeTimeUnits != null ? !lifeTimeUnits.equals(that.lifeTimeUnits) : that.lifeTimeUnits != null)
            return false;
        if (lifeTime != that.lifeTime) return false;
        // numberTransforms is compared on its own, apart from the list, so a count that disagrees
        // with the list size still has to match on both sides.
        if (numberTransforms != that.numberTransforms) return false;
        if (transformSets != null ? !transformSets.equals(that.transformSets) : that.transformSets != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Always throws, so these objects cannot serve as hash map keys or set members.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Nested sets print through IpsecTransformSet.toString.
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
