/*
 * Join variant whose getJoinType reports RIGHT_JOIN; both constructors hand everything to Join
 * unchanged.
 */
package nc.vo.dbcache.query;

public class RightJoin extends Join
{
    public RightJoin()
    {
    }

    public RightJoin(Table srcTable, String srcColumn, Table destTable, String destColumn)
    {
        super(srcTable, srcColumn, destTable, destColumn);
    }

    String getJoinType()
    {
        return RIGHT_JOIN;
    }
}
