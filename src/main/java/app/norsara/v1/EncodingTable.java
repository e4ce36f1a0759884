/*
 * Holds an alphabet string together with input and output strings, which the constructor sets to
 * empty.
 */
package app.norsara.v1;

public class EncodingTable {
    public String alphabet;
    public String input;
    public String output;

    public EncodingTable() {
        this.alphabet = " aycdefghijklmnopqrstuvwxyzbABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789=.,";
        this.input = "";
        this.output = "";
    }
}
