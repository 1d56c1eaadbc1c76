/*
 * Turns every remaining row of a JDBC result set into a JSON array with one object per row, keyed
 * by column name. Column names and SQL type codes are read once from the metadata. Each row is
 * then walked column by column, and the stored type code picks the typed getter used for the
 * value. The result set is advanced to its end but not closed, so the caller keeps ownership of
 * it.
 */
package com.fs.jtds;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultSetConverter
{
    /**
     * Precondition: rs sits before the rows to convert; an empty result set yields an empty array.
     */
    public static JSONArray convert( ResultSet rs )
            throws SQLException, JSONException
    {
        JSONArray ans = new JSONArray();
        ResultSetMetaData rsmd = rs.getMetaData();
        int numColumns = rsmd.getColumnCount();
        String columnNames[] = new String[numColumns];
        int columnTypes[] = new int[numColumns];
        int i;

        // JDBC columns are 1-based, so array slot i holds column i+1; for a three-column result,
        // slots 0..2 describe columns 1..3.
        for (i = 0; i < columnNames.length; i++)
        {
            columnNames[i] = rsmd.getColumnName( i+1 );
            columnTypes[i] = rsmd.getColumnType( i+1 );
        }

        while (rs.next())
        {
            JSONObject obj = new JSONObject();

            for (i = 0; i < numColumns; i++)
            {
                // Type codes not listed here, such as DECIMAL or CHAR, fall back to getObject. Two
                // columns with the same name write the same key, so the later column's value
                // replaces the earlier one.
                switch (columnTypes[i])
                {
                    case java.sql.Types.BOOLEAN:
                        obj.put( columnNames[i], rs.getBoolean( i+1 ) );
                        break;
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.TINYINT:
                        // A SQL NULL read through getInt comes back as 0, so it is stored as 0.
                        obj.put( columnNames[i], rs.getInt( i+1 ) );
                        break;
                    case java.sql.Types.BIGINT:
                        obj.put( columnNames[i], rs.getLong( i+1 ) );
                        break;
                    case java.sql.Types.FLOAT:
                        obj.put( columnNames[i], rs.getFloat( i+1 ) );
                        break;
                    case java.sql.Types.DOUBLE:
                        obj.put( columnNames[i], rs.getDouble( i+1 ) );
                        break;
                    case java.sql.Types.VARCHAR:
                        obj.put( columnNames[i], rs.getString( i+1 ) );
                        break;
                    case java.sql.Types.ARRAY:
                        obj.put( columnNames[i], rs.getArray( i+1 ) );
                        break;
                    case java.sql.Types.BLOB:
                        obj.put( columnNames[i], rs.getBlob( i+1 ) );
                        break;
                    case java.sql.Types.NVARCHAR:
                        obj.put( columnNames[i], rs.getNString( i+1 ) );
                        break;
                    case java.sql.Types.DATE:
                        obj.put( columnNames[i], rs.getDate( i+1 ) );
                        break;
                    case java.sql.Types.TIMESTAMP:
                        obj.put( columnNames[i], rs.getTimestamp( i+1 ) );
                        break;
                    default:
                        obj.put( columnNames[i], rs.getObject( i+1 ) );
                }
            }

            ans.put( obj );
        }

        return ans;
    }
}
