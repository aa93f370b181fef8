/*
 * Decodes an SMS address field starting at offset: a length byte, a type-of-address byte, then
 * either packed decimal digits or, for the alphanumeric type, text decoded by Pdu.ParseUserData.
 * The length byte counts digits when bUseQuantityOctets is false, and octets including the type
 * byte when it is true. Parse returns a new Address, or null when the field is too short, over its
 * length limit or malformed.
 */
package com.privino.modem;

class Address
{
    String mAddress;
    int mNumberType = 0;

    static Address Parse(byte[] array, int offset, boolean bUseQuantityOctets)
    {
        Address retVal = null;
        Address address = new Address();
        if ((array.length - offset) >= 2)
        {
            int quantity = array[offset + 0];
            address.mNumberType = array[offset + 1];
            // Limits: at most 20 digits when counting semi-octets, and at most 11 octets when
            // counting octets.
            if (bUseQuantityOctets || (quantity <= 20))
            {
                if (!bUseQuantityOctets || (quantity <= 11))
                {
                    // Bits 0x70 of the type byte select the number type: 0x50 takes the text
                    // branch unless the length is zero, and 0x10 adds a leading '+'.
                    if (quantity == 0 || ((address.mNumberType & 0x70) != 0x50))
                    {
                        StringBuilder value = new StringBuilder();
                        int pos = 0;
                        for (;;)
                        {
                            // Each byte holds two digits, low nibble first; a high nibble of 0xF
                            // is filler and is not appended.
                            byte second = (byte)(array[offset + pos + 2] & 0xF);
                            byte first = (byte)((array[offset + pos + 2] >> 4) & 0xF);

                            if (bUseQuantityOctets)
                            {
                                // номер в октетах
                                if (quantity == 0 || (quantity - 1) <= pos)
                                    break;
                                if (pos == 0 && ((address.mNumberType & 0x70) == 0x10))
                                    value.append('+');
                                value.append(Pdu.SmsNumberToUnicode[second]);
                            }
                            else
                            {
                                // номер в полуоктетах
                                if (quantity <= pos *2)
                                    break;
                                if (pos == 0 && ((address.mNumberType & 0x70) == 0x10))
                                    value.append('+');
                                // The check below fails the parse unless the high nibble is a real
                                // digit with more digits still counted, or is the 0xF filler
                                // exactly at an odd count. Example: quantity 3 with bytes 0x21
                                // 0xF3 yields nibbles 1, 2, 3 and a filler, each mapped through
                                // Pdu.SmsNumberToUnicode.
                                value.append(Pdu.SmsNumberToUnicode[second]);
                                // первый может отсутсвовать, например когда в строке нечетное число цифр, или есть F на конце
                                if (((first >= 0xF) || (quantity <= pos * 2 + 1)) && ((first != 0xF) || (quantity != pos * 2 + 1)))
                                    return retVal;                                                        
                            }
                            if (first != 0xF)
                                value.append(Pdu.SmsNumberToUnicode[first]);
                            pos += 1;
                        }

                        address.mAddress = value.toString();
                        retVal = address; 
                    }
                    else
                    {
                        address.mAddress = Pdu.ParseUserData(array, offset + 2, quantity, 7, 0);
                        if (address.mAddress == null)
                            retVal = null;
                        else
                            retVal = address;
                    }
                }
            }
        }
        return retVal;
    }
}
