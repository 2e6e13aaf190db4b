/*
 * Column named "*" on a table, selecting all of its columns.
 */
package nc.vo.dbcache.query;

public class WildCardColumn
    extends Column
{

    public WildCardColumn()
    {
    }

    public WildCardColumn(Table table)
    {
        super(table, "*");
    }
}
