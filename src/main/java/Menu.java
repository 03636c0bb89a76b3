import javax.microedition.lcdui.Graphics;

/**
 * The option dialog of the menus and the race: a column of rows centred on (x, y) under a title.
 * Each row lists text ids; a row of one id is an action, a row of several ids is a value that
 * left and right change. update takes one key event and raises selected or confirmed for that
 * call only.
 */
public final class Menu
{
    public static final int itemHeight = 17;
    // A single-id row was chosen with select; selectedIndex is its row.
    public static boolean selected;
    public static int selectedIndex;
    // A multi-id row changed its value; selectedIndex is its row.
    public static boolean confirmed;
    public static int optionValues[];
    private static byte items[][];
    private static String title;
    private static int x;
    private static int y;
    private static int counter;

    /** Mode 1 asks a yes/no question whose first row leaves, so the cursor starts on the second. */
    public static void open(byte newItems[][], String newTitle, short newX, short newY, int mode)
    {
        items = newItems;
        title = newTitle;
        x = newX;
        y = newY;
        optionValues = new int[newItems.length];
        selectedIndex = mode == 1 ? 1 : 0;
        selected = false;
        confirmed = false;
    }

    public static void setOption(int row, int value)
    {
        optionValues[row] = value;
    }

    public static void update()
    {
        selected = false;
        confirmed = false;
        if(items == null)
            return;
        int count = items.length;
        byte row[] = items[selectedIndex];
        // Key 5 is left to the caller, which closes some dialogs with it.
        if(Main.isKeyPressed(0, true))
            selectedIndex = (selectedIndex + count - 1) % count;
        else
        if(Main.isKeyPressed(1, true))
            selectedIndex = (selectedIndex + 1) % count;
        else
        if(Main.isKeyPressed(2, true))
        {
            if(row != null && row.length > 1)
                changeValue(row, -1);
        } else
        if(Main.isKeyPressed(3, true))
        {
            if(row != null && row.length > 1)
                changeValue(row, 1);
        } else
        if(Main.isKeyPressed(4, true))
        {
            if(row != null && row.length > 1)
                changeValue(row, 1);
            else
                selected = true;
        }
    }

    private static void changeValue(byte row[], int step)
    {
        int value = (optionValues[selectedIndex] + step + row.length) % row.length;
        confirmed = value != optionValues[selectedIndex];
        optionValues[selectedIndex] = value;
    }

    public static void draw(Graphics graphics)
    {
        if(items == null)
            return;
        int rowsTop = y - (items.length * itemHeight) / 2;
        SpriteRenderer.drawText(graphics, 0, title, x, rowsTop - itemHeight - 1, 0, 1);
        for(int i = 0; i < items.length; i++)
        {
            if(items[i] == null)
                continue;
            int rowTop = rowsTop + i * itemHeight;
            String text = Main.texts[items[i][optionValues[i]]];
            drawPanel(graphics, rowTop, itemHeight);
            SpriteRenderer.drawText(graphics, 0, text, x, rowTop - 1, 0, 1);
            if(i == selectedIndex)
            {
                // Arrows either side of the text, moving 0..3 px outward and back every 16 draws.
                int half = SpriteRenderer.measureText(0, text, 0) / 2 + 3;
                int arrowY = rowTop - 1 + itemHeight / 2 - 1;
                int d = counter % 16 / 4;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(x - half - d - 6, arrowY, 6, 3);
                graphics.fillRect(x - half - d - 7, arrowY + 1, 1, 1);
                graphics.fillRect(x - half - d - 5, arrowY - 1, 1, 5);
                graphics.fillRect(x + half + d, arrowY, 6, 3);
                graphics.fillRect(x + half + d + 6, arrowY + 1, 1, 1);
                graphics.fillRect(x + half + d + 4, arrowY - 1, 1, 5);
            }
        }
        counter++;
    }

    /** A full-width band from top, height tall, with a light line above and below. */
    public static void drawPanel(Graphics graphics, int top, int height)
    {
        graphics.setColor(31, 37, 22);
        graphics.fillRect(0, top, 176, height);
        graphics.setColor(143, 194, 104);
        graphics.fillRect(0, top, 176, 1);
        graphics.fillRect(0, top + height, 176, 1);
    }
}
