/*
 * Splits wmic's fixed-width table text into column names and a String grid. Column boundaries come
 * from where each name starts in the header line, and every data line is cut at those same
 * character offsets. main shows the intended use with WmicUtil output.
 */
package utils.osstats.winutils;

import java.util.ArrayList;

import utils.string.CharStack;

public class WmicRows
    {
    String[] columns;
    String[][] data;

    public String[] getColumns()
        {
        return columns;
        }
    public String[][] getData()
        {
        return data;
        }

    /**
     * Columns are taken from the first line: each one spans from its name to the start of the next
     * name. For example "Name   State" gives Name 0 to 7, and the last column ends where the
     * header text ends.
     */
    public WmicRows(String s)
        {
        String []lines = s.split("\n");

        ArrayList cols = new ArrayList();
        CharStack cs = new CharStack(lines[0]);
        cs.popWhitespace();
        while (!cs.isEmpty())
            {
            Column col = new Column();
            col.startIndex = cs.getIndex();
            col.name = cs.popText(true);
            cs.popWhitespace();
            col.endIndex = cs.getIndex();
            cols.add(col);
            }

        columns = new String[cols.size()];
        for (int i = 0; i < cols.size(); i++)
            columns[i] = ((Column)cols.get(i)).name;


        ArrayList datas = new ArrayList();
        for (int i = 1; i < lines.length; i++)
            {
            try
                {
                lines[i] = lines[i].replace('\r', ' ');
                lines[i] = lines[i].replace('\n', ' ');

                String []linedat = new String[cols.size()];
                for (int k = 0; k < cols.size(); k++)
                    {
                    Column col = (Column)cols.get(k);


                    // substring throws when a line is shorter than a column's end offset; the
                    // catch then drops the whole row, which also skips blank lines.
                    linedat[k] = lines[i].substring(col.startIndex, col.endIndex);
                    if (VALUE_TRIMMING)
                        linedat[k] = linedat[k].trim();
                    }
                datas.add(linedat);
                }
            catch(Exception e)
                {
                }
            }
        // The inner arrays allocated here are replaced by the row arrays from datas.
        data = new String[datas.size()][columns.length];
        for (int i = 0; i < data.length; i++)
            data[i] = (String[])datas.get(i);
        }


    class Column
        {
        String name;
        int startIndex;
        int endIndex;
        }

    /**
     * Trims each cell; main turns trimming off to show raw widths.
     */
    private static boolean VALUE_TRIMMING = true;

    public static void main(String[] args)
        {
        VALUE_TRIMMING = false;

        WmicUtil wu = new WmicUtil();

        wu.sendCommand("service get Caption,Description,DisplayName,Name,PathName,ProcessId,Started,StartMode,StartName,State,Status", false);

        WmicRows wr = new WmicRows(wu.getResultsArray()[0]);

        String[] cols = wr.getColumns();
        for (int i = 0; i < cols.length; i++)
            System.out.println(cols[i]);

        String[][] datas = wr.getData();
        for (int i = 0; i < datas.length; i++)
            {
            for (int k = 0; k < datas[i].length; k++)
                System.out.print(datas[i][k] + ",");
            System.out.println("");
            }
        }
    }
