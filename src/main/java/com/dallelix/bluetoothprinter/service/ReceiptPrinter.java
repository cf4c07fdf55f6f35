/*
 * Lays out parts of a receipt and sends them through a connected BluetoothPrinter, one printText
 * call per control sequence or text chunk. Control sequences are built as small byte or char
 * arrays and turned into Strings, so they pass through the same GBK encoding as text.
 * printReceiptHeader and printReceiptFooter send the same sequence. printItemLine writes one item
 * row padded to fixed columns, and printAmountLine writes the total plus an optional remark. Every
 * call, even with an empty string, adds printText's 50 ms pause.
 */
package com.dallelix.bluetoothprinter.service;

import java.io.UnsupportedEncodingException;

public class ReceiptPrinter {

    /**
     * 打印总计
     */
    public int printAmountLine(BluetoothPrinter printer, double totalprice, String remark, boolean bIsPrint58mm,
                               boolean bIsPrintChargeBackBill) {
        // An empty string writes zero bytes, so a call like this only adds the 50 ms pause.
        printer.printText("");

        // Both branches produce the same text; for example, 12.5 becomes "12.50\n". %.2f follows
        // the default locale, so the decimal separator can differ between devices.
        if (bIsPrintChargeBackBill) {
            printer.printText(String.format("%s%s\n", "", String.format("%.2f", totalprice)));
        } else {
            printer.printText(String.format("%s\n", String.format("%.2f", totalprice)));
        }

        if (remark.length() > 0) {
            printer.printText("");
            printer.printText(remark);
        }

        if (bIsPrint58mm) {
            printer.printText("");
        } else {
            printer.printText("");
            // An empty byte array gives an empty String, so this is another zero-byte write.
            printer.printText(new String(new byte[]{}));
            printer.printText("");
        }

        // The return value is 0 on every path.
        return 0;
    }

    /**
     * 打印小票
     */
    public int printReceiptHeader(BluetoothPrinter printer, String storeName, String payTime, String PayMode, String payNo) {
        // One 3-byte array is overwritten and sent again and again. Each new String copies the
        // bytes at that moment, so later changes don't affect what was already sent.
        byte[] command = {0x1B, 0x61, 0x01};

        printer.printText(new String(command));

        // 小票头
        command[0] = 0x1C;
        command[1] = 0x21;
        command[2] = 0x18;

        printer.printText(new String(command));

        printer.printText(storeName + "\n\n");

        // 恢复字体
        command[0] = 0x1B;
        command[1] = 0x61;
        command[2] = 0x00;
        printer.printText(new String(command));

        command[0] = 0x1C;
        command[1] = 0x21;
        command[2] = 0x00;
        printer.printText(new String(command));

        // All three arguments must be non-null, because toString is called on each.
        printer.printText(String.format("%s %s\n", payTime.toString(), PayMode.toString()));
        printer.printText(String.format("%s\n", payNo.toString()));

        command[0] = 0x1B;
        command[1] = 0x21;
        command[2] = 0x18;
        printer.printText(new String(command));

        // 2048 chars are sent: five leading values, 671 copies of 0x10 at indices 5–675, then
        // zeros from 676 to 2047. Every value is below 0x80, so GBK keeps it as one byte each.
        char[] chars = new char[2048];
        chars[0] = 0x1B;
        chars[1] = 0x2A;
        chars[2] = 0x01;
        chars[3] = 0x7F;
        chars[4] = 0x02;
        for (int i = 5; i < 676; i++) {
            chars[i] = 0x10;
        }
        chars[676] = 0x00;

        printer.printText(String.valueOf(chars));
        printer.printText("");

        command[0] = 0x1B;
        command[1] = 0x21;
        command[2] = 0x00;
        printer.printText(new String(command));

        // These two empty writes send nothing and only add pauses.
        printer.printText("");
        printer.printText("");

        return 0;
    }

    public void printItemLine(BluetoothPrinter printer, String itemName, double price, int quantity,
                              double totalprice) {
        String strItemName = itemName.toString();
        int itemNameWider = 0;
        int itemWider = 11;
        try {
            // Width is counted in GBK bytes, so an ASCII letter counts as 1 and a Chinese
            // character as 2. If GBK is unavailable, the fallback of 12 forces the two-line
            // layout.
            itemNameWider = strItemName.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            itemNameWider = 12;
            e.printStackTrace();
        }

        // Names wider than 11 go on their own line; the figures then follow 11 spaces, so price,
        // quantity and total stay in the same columns.
        if (itemNameWider > itemWider) {
            printer.printText(itemName + "\n");
            // The figures take 8 + 5 + 8 = 21 characters, so a padded row is 32 characters wide
            // while the values fit; a price above 99999.99 widens its field.
            String line = String.format("           %8.2f%5d%8.2f", price, quantity, totalprice);
            printer.printText(line + "\n");

        } else {
            printer.printText(itemName);

            // Pads the name out to 11 columns with 11 − width spaces; for example, "Tea" is 3
            // bytes and gets 8 spaces. Widths 0 to 11 each have a case, so every name that reaches
            // here is padded.
            switch (itemWider - itemNameWider) {
                case 0:
                    String line = String.format("%8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 1:
                    line = String.format(" %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 2:
                    line = String.format("  %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 3:
                    line = String.format("   %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 4:
                    line = String.format("    %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 5:
                    line = String.format("     %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 6:
                    line = String.format("      %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 7:
                    line = String.format("       %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 8:
                    line = String.format("        %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 9:
                    line = String.format("         %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 10:
                    line = String.format("          %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
                case 11:
                    line = String.format("           %8.2f%5d%8.2f", price, quantity, totalprice);
                    printer.printText(line + "\n");
                    break;
            }
        }
    }

    /**
     * 打印小票
     */
    public int printReceiptFooter(BluetoothPrinter printer, String storeName, String payTime, String PayMode,
                                  String payNo) {
        // Builds and sends the same sequence as printReceiptHeader, step for step, from the same
        // arguments.
        byte[] command = {0x1B, 0x61, 0x01};
        printer.printText(new String(command));

        // 小票头
        command[0] = 0x1C;
        command[1] = 0x21;
        command[2] = 0x18;

        printer.printText(new String(command));

        printer.printText(storeName + "\n\n");
        // 恢复字体
        command[0] = 0x1B;
        command[1] = 0x61;
        command[2] = 0x00;
        printer.printText(new String(command));

        command[0] = 0x1C;
        command[1] = 0x21;
        command[2] = 0x00;
        printer.printText(new String(command));

        printer.printText(String.format("%s %s\n", payTime.toString(), PayMode.toString()));
        printer.printText(String.format("%s\n", payNo.toString()));

        command[0] = 0x1B;
        command[1] = 0x21;
        command[2] = 0x18;
        printer.printText(new String(command));

        char[] chars = new char[2048];
        chars[0] = 0x1B;
        chars[1] = 0x2A;
        chars[2] = 0x01;
        chars[3] = 0x7F;
        chars[4] = 0x02;
        for (int i = 5; i < 676; i++) {
            chars[i] = 0x10;
        }
        chars[676] = 0x00;

        // The same 2048-char block as in the header: 5 leading values, 671 filler values, then
        // zeros.
        printer.printText(String.valueOf(chars));
        printer.printText("");

        command[0] = 0x1B;
        command[1] = 0x21;
        command[2] = 0x00;
        printer.printText(new String(command));
        printer.printText("");
        printer.printText("");

        return 0;
    }

}
