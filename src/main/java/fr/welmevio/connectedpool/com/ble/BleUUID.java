/*
 * Maps numeric device types to Bluetooth LE service and characteristic UUIDs. Each instance is
 * built for one constructor type, which copies a chosen subset of the private pattern strings into
 * per-instance slots and leaves the rest empty. A lookup by device type, and optionally a subtype,
 * picks one slot. The service, read and write methods then fill that slot's single format
 * placeholder with a fixed number and parse the result into a UUID. An empty slot means the device
 * type is not supported by this instance: the service method then returns an empty list and the
 * characteristic methods return a UUID built from two zero longs.
 */
package fr.welmevio.connectedpool.com.ble;

import java.util.ArrayList;
import java.util.UUID;
import fr.welmevio.connectedpool.data_model.products.IPX;

/**
 * Holds no state beyond the pattern slots the constructor fills, and nothing writes them
 * afterwards, so every lookup on one instance gives the same answer for the same arguments.
 */
public class BleUUID
{
    /**
     * Each private pattern has one %d placeholder at the end of its first group, which
     * String.format replaces with a decimal number: with 0x01 this pattern becomes
     * 416E0001-2719-4292-8E8A-539BF1CAF28B, with 0x02 it becomes 416E0002-..., and with 0x03 it
     * becomes 416E0003-.... The trailing comments are labels only; the code never reads them.
     */
    private static final String UUID_WELMEVIO_LR_AG_EU = "416E000%d-2719-4292-8E8A-539BF1CAF28B"; /* WELMEVIO Agilis Eu */
    private static final String UUID_WELMEVIO_LR_AG_US = "4291000%d-3B03-41A7-8762-91ACEE3665BB"; /* WELMEVIO Agilis US */
    private static final String UUID_WELMEVIO_LR_BST_25_EU = "35DD000%d-C795-475D-9CDF-58C763150684"; /* WELMEVIO BST 2.5 Eu */
    private static final String UUID_WELMEVIO_LR_BST_25_US = "C85D000%d-588F-4AB9-B67F-4BD44DF5600F"; /* WELMEVIO BST 2.5 US */
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU = "6413000%d-A1C0-4375-8348-E7C7978E056E"; /* WELMEVIO BST compact Autono EU */
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_US = "E4D5000%d-CE14-4A66-9D51-D347ED75DEF8"; /* WELMEVIO BST compact Autono US */
    private static final String UUID_WELMEVIO_LR_BST_COMPACT_EU = "060B000%d-4120-4BF2-9DCC-47CEDB4391C1"; /* WELMEVIO BST Compact Eu */
    private static final String UUID_WELMEVIO_LR_FL_EU = "8725000%d-5775-413D-BBDB-3BFA3D63FFD5"; /* WELMEVIO FlowLight Eu */
    private static final String UUID_WELMEVIO_LR_FL_US = "001B000%d-6E86-48E6-B5B2-308A016F8E78"; /* WELMEVIO FlowLight US */
    private static final String UUID_WELMEVIO_LR_IP_EU = "121F000%d-AF51-43DB-939E-B3B5C9033447"; /* IonPlus Eu */
    private static final String UUID_WELMEVIO_LR_IP_US = "7B02000%d-3BA7-484C-8F79-492CF90DA11A"; /* IonPlus US */
    private static final String UUID_WELMEVIO_LR_IP_WAN = "849D000%d-FB9A-42B2-9F2A-0A91DFC5A42A"; /* IonPlusWAN*/
    private static final String UUID_WELMEVIO_LR_IS_EU = "EDFA000%d-000B-4F38-8E9B-82235A34AEBA"; /* IonSaltRC6 Eu */
    private static final String UUID_WELMEVIO_LR_IS_US = "280E000%d-3CF8-42FB-8E7F-38207078BA7E"; /* IonSaltRC6 US */
    private static final String UUID_WELMEVIO_LR_MAS_EU = "6E76000%d-069C-4BB0-A75E-EA7D308AAC65"; /* WELMEVIO MAS */
    private static final String UUID_WELMEVIO_LR_MB_EU = "191F000%d-E0B2-43D3-A0D5-DD625A1D8BD8"; /* MiniBox Eu */
    private static final String UUID_WELMEVIO_LR_MB_US = "AF66000%d-A072-40D7-B9BE-3C0CB9096AEC"; /* MiniBox US */
    private static final String UUID_WELMEVIO_LR_MB_10_EU = "69FB000%d-0C3D-419A-B716-4FB13ACA00F4"; /* MB10 Eu */
    private static final String UUID_WELMEVIO_LR_MB_10_US = "AD79000%d-A7ED-47C6-9889-E8E0DFA315BB"; /* MB10 US */
    private static final String UUID_WELMEVIO_LR_MB_30_EU = "5E09000%d-3FD6-42D2-849B-19E7034DBD8E"; /* MB30 Eu */
    private static final String UUID_WELMEVIO_LR_MB_30_US = "A787000%d-B8A9-4712-86A9-E8B7401CD90E"; /* MB30 US */
    private static final String UUID_WELMEVIO_LR_MPC_EU = "A013000%d-1756-4FCA-ACC2-AD73003A1E69"; /* MPC Eu */
    private static final String UUID_WELMEVIO_LR_MS_EU = "24A2000%d-F345-41B4-BDE5-ABF13862B68A"; /* MonoSalt Eu */
    private static final String UUID_WELMEVIO_LR_MS_US = "E565000%d-68B9-468E-B911-FEF865476AA8"; /* MonoSalt US */
    private static final String UUID_WELMEVIO_LR_NIV_EU = "B667000%d-6304-403D-9E2E-5168534B740E"; /* WelmevioNiv Eu */
    private static final String UUID_WELMEVIO_LR_NIV_US = "6936000%d-CAED-444A-B8CF-AE6C34ED19E9"; /* WelmevioNiv US */
    private static final String UUID_WELMEVIO_LR_PB_EU = "F0E8000%d-6B57-4966-9683-E369D7761DF6"; /*  PoolBoy Eu */
    private static final String UUID_WELMEVIO_LR_PC_EU = "3875000%d-D83B-4B88-94FE-6CFF305A0C34"; /* WELMEVIO PC Eu */
    private static final String UUID_WELMEVIO_LR_PG_EU = "735B000%d-04C6-41DB-8414-E32AAB1D6803"; /* WELMEVIO Pool Genius Eu */
    private static final String UUID_WELMEVIO_LR_PR_EU = "7C9A000%d-DF59-40CE-85A0-F479E9CB8715"; /* WELMEVIO POOL Relax Eu */
    private static final String UUID_WELMEVIO_LR_PR_US = "5A13000%d-4649-4F57-B80D-DE2DCCB64887"; /* WELMEVIO POOL Relax US */
    private static final String UUID_WELMEVIO_LR_OL_EU = "4261000%d-9013-4E6A-A7B7-CD39A3ECEF7C"; /*Olox*/
    private static final String UUID_WELMEVIO_LR_OL_US = "58C8000%d-DF22-4CE2-ACFE-4CC7871109A5"; /*Olox*/
    private static final String UUID_WELMEVIO_LR_PC_VS_EU = "91D5000%d-2ACB-4CA4-996B-8EF2B90A221A"; /* Pool Cleaner V */
    private static final String UUID_WELMEVIO_LR_POOL_EXTENDER = "0371000%d-E5E7-4C05-9F38-FEAD8AFE5FE7"; /* Pool Extender EU */
    private static final String UUID_WELMEVIO_LR_POOL_EXTENDER_US = "3BEA000%d-740B-4DA5-910B-9FE93361BE96"; /* Pool Extender US */
    private static final String UUID_WELMEVIO_SMART_IS = "3A82000%d-BC88-4CD2-B128-8AE97A5A940D"; /*Pool Home*/
    /**
     * This is the only pattern that uses %X and the only public one, so its argument is printed as
     * uppercase hex: 0xf0 gives 0000FFF0-0000-1000-8000-00805F9B34FB, a 16-bit value set into the
     * standard Bluetooth base UUID. The larger arguments 0xf0, 0xe5, 0xe0, 0xe9 and 0xe4 are only
     * ever formatted through this pattern.
     */
    public static final String UUID_SWEELER_ROBOT = "0000FF%X-0000-1000-8000-00805F9B34FB"; /* Sweeler robot */
    private static final String UUID_WATERAIR_LR_MAS_EU = "96E9000%d-8515-4DA3-ACDB-0D1508E31345"; /* Waterair Eurosalt light Eu */
    private static final String UUID_WELMEVIO_JORO = "2FC2000%d-A5EB-4A8F-8EE2-7075FFCE4F5F"; /*Remote Control Joro*/
    private static final String UUID_WATERAIR_LR_PR_EU = "8D47000%d-50FA-4509-874B-DDF1095705EA"; /* WATER'AIR POOL RELAX Eu */
    private static final String UUID_WATERAIR_LR_PR_US = "7A6D000%d-0495-4A24-8CBA-E4B5DCD68AC1"; /* WATER'AIR POOL RELAX US */
    private static final String UUID_WATERAIR_BST_COMPACT_EU = "3711000%d-2110-4C11-978A-27618CE83B0F";
    private static final String UUID_OCEDIS_LR_MAS_EU = "6ACB000%d-CD4E-496C-8109-F89FFB6EA3C0";
    private static final String UUID_OCEDIS_LR_OL_EU = "CC91000%d-9205-4808-A750-2D864BA73249";
    private static final String UUID_OCEDIS_LR_PB_EU = "029B000%d-5DBB-45BC-BEEB-75CDE735D842";
    private static final String UUID_WELMEVIO_LR_PB_VS_EU = "A8DB000%d-B561-47A0-856D-13D12F9B32BF"; /*  PoolBoy VS Eu */
    private static final String UUID_WATERAIR_LR_PC_EU = "6498000%d-1C5F-4021-8FDF-C964D962054C"; /* WATER'AIR Pool Cleaner*/
    private static final String UUID_WELMEVIO_LR_NIV_DIN = "4045000%d-AFDB-44E3-9627-293126F1A74E"; /* WelmevioNiv DIN EU */
    private static final String UUID_WELMEVIO_LR_NIV_DIN_US = "7A71000%d-919C-40CB-8C7C-D95438C91475"; /* WelmevioNiv DIN US */
    private static final String UUID_WATERAIR_LR_MPC_EU = "D491000%d-FA73-4DAA-AD3A-B86BFF6F1203"; /* Waterair MPC */
    private static final String UUID_WELMEVIO_LR_IP_FL_EU = "FC2C000%d-A409-4698-9C8E-91AA5EC7F4F8"; /* IonPlus FlowLight EU */
    private static final String UUID_WELMEVIO_LR_IP_FL_US = "8200000%d-E75A-4BAF-9CF2-44BD4C716611"; /* IonPlus FlowLight US */
    private static final String UUID_WELMEVIO_LR_PC_VS2_EU = "91D5000%d-1040-4F54-95B2-5FC31BE56385"; /* WelmevioSmartPool */
    private static final String UUID_WELMEVIO_LR_LIGHT_EU = "AB02000%d-4AB6-4622-8D03-AFF633E8F3C1"; /* POOL LIGHT EU */
    private static final String UUID_WELMEVIO_LR_LIGHT_US = "BA3D000%d-324D-49C7-9711-BC07CB892741"; /* POOL LIGHT US */
    private static final String UUID_WELMEVIO_LR_MS_RS485_EU = "46AB000%d-6A2E-4E6F-9C15-8E17B777C186"; /* WelmevioArray */
    private static final String UUID_WELMEVIO_LR_MS_RS485_US = "3DB6000%d-8ACF-402A-B2F0-FC5572A97FBC"; /* WelmevioArray USA */
    private static final String UUID_WELMEVIO_BL_NR = "A3EB000%d-8C8C-B87A-827D-9BF3DE08084A"; /* NOREL H3 */
    private static final String UUID_WELMEVIO_BL_OL = "4960000%d-0A67-0A09-627E-42CD67E4CC34"; /* Olox H3 */
    private static final String UUID_WELMEVIO_BL_AG = "A0A0000%d-5972-4C71-9568-A1C4106DD37D"; /* Agilis H3 */
    private static final String UUID_WELMEVIO_BL_IS = "B34F000%d-FD88-CD28-B224-E7DCF862EDD4"; /* IonSalt H3 */
    private static final String UUID_WELMEVIO_BL_PC = "4605000%d-4B64-462C-ADB0-BA1D2910473E"; /* Pool Cleaner H3 */
    private static final String UUID_WELMEVIO_BL_IP = "108B000%d-EAB5-BC09-D0EA-0B8F467CE8EE"; /* ION PLUS + ION PLUS ALLERGIE H3 */
    private static final String UUID_WELMEVIO_LR_CAN_EU = "32D5000%d-D82F-4FFA-B58E-E364C3C308C0";
    private static final String UUID_WELMEVIO_LR_CAN_US = "0000000%d-0000-0000-0000-000000000000";
    /**
     * Unlike the patterns, these two are complete UUIDs, parsed once when the class is loaded.
     * They are public and do not depend on the constructor type.
     */
    public static final UUID UUID_WELMEVIO_DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID UUID_SECURED_DFU = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    private static final String UUID_WELMEVIO_LR_PG_V2_EU = "BC16000%d-83EF-4A65-9253-482D25F5FB64";
    private static final String UUID_WELMEVIO_LR_PS_WAN = "EEF9000%d-9EB2-4E90-B2F3-BF1D014FAB8C";

    /**
     * Each slot starts as an empty string, never null, so the isEmpty checks in the lookup methods
     * never throw. The constructor copies a pattern into a slot only for the types its chosen set
     * supports; an empty slot is the only signal that a device type is unsupported.
     */
    private String mUUID_BL_NR = "";
    private String mUUID_BL_IS = "";
    private String mUUID_BL_IP = "";
    private String mUUID_BL_IP_2 = "";
    private String mUUID_BL_OL = "";
    private String mUUID_BL_AG = "";
    private String mUUID_LR_MB_EU = "";
    private String mUUID_LR_MB_US = "";
    private String mUUID_LR_IP_EU = "";
    private String mUUID_LR_IP_US = "";
    private String mUUID_LR_FL_EU = "";
    private String mUUID_LR_FL_US = "";
    private String mUUID_SMART_IS = "";
    private String mUUID_LR_BST_25_EU = "";
    private String mUUID_LR_BST_25_US = "";
    private String mUUID_LR_BST_AUTONOMOUS_EU = "";
    private String mUUID_LR_BST_AUTONOMOUS_US = "";
    private String mUUID_LR_MS_EU = "";
    private String mUUID_LR_MS_US = "";
    private String mUUID_JORO = "";
    private String mUUID_LR_IP_FL_EU = "";
    private String mUUID_LR_IP_FL_US = "";
    private String mUUID_LR_IS_EU = "";
    private String mUUID_LR_IS_US = "";
    private String mUUID_LR_MB_10_EU = "";
    private String mUUID_LR_MB_10_US = "";
    private String mUUID_LR_MB_30_EU = "";
    private String mUUID_LR_MB_30_US = "";
    private String mUUID_LR_IP_WAN = "";
    private String mUUID_LR_BST_COMPACT_EU = "";
    private String mUUID_LR_MAS_EU = "";
    private String mUUID_LR_MPC_EU = "";
    private String mUUID_LR_PC_EU = "";
    private String mUUID_BL_PC = "";
    private String mUUID_LR_PG_EU = "";
    private String mUUID_LR_PR_EU = "";
    private String mUUID_LR_PR_US = "";
    private String mUUID_LR_AG_EU = "";
    private String mUUID_LR_AG_US = "";
    private String mUUID_LR_OL_EU = "";
    private String mUUID_LR_OL_US = "";
    private String mUUID_LR_PC_VS_EU = "";
    private String mUUID_LR_PC_VS2_EU = "";
    private String mUUID_LR_PB_EU = "";
    private String mUUID_LR_PG_V2_EU = "";
    private String mUUID_SWEELER_ROBOT = "";
    private String mUUID_LR_PS_WAN = "";
    private String mUUID_LR_PB_VS_EU = "";
    private String mUUID_LR_NIV_EU = "";
    private String mUUID_LR_NIV_US = "";
    private String mUUID_LR_LIGHT_EU = "";
    private String mUUID_LR_LIGHT_US = "";
    private String mUUID_LR_POOL_EXTENDER = "";
    private String mUUID_LR_POOL_EXTENDER_US = "";
    private String mUUID_LR_NIV_DIN = "";
    private String mUUID_LR_NIV_DIN_US = "";
    private String mUUID_LR_MS_RS485_EU = "";
    private String mUUID_LR_MS_RS485_US = "";
    private String mUUID_LR_CAN_EU = "";
    private String mUUID_LR_CAN_US = "";

    /**
     * Create a BleUUID instance for a type of device, selecting the set of UUID patterns to use.
     * @param type the type of linked device.
     */
    public BleUUID(int type)
    {
        // The constructor type selects a whole pattern set. This is a different number space from
        // the device types in getUUIDWelmevioPatternForType, so case 12 here has nothing to do with
        // device type 12 there. An unmatched constructor type leaves every slot empty, and every
        // lookup then fails.
        switch(type)
        {
            // Fills seven slots. Some take patterns that differ from the ones constructor type 1
            // uses for the same slot, and the MB 10 and MB 30 slots take the same patterns as type
            // 1. Everything else stays empty.
            case 12:
                // This slot is filled by both constructor types 12 and 1 with different patterns,
                // so device type 33 resolves to a different UUID depending on how the instance was
                // built.
                mUUID_LR_PB_EU = UUID_OCEDIS_LR_PB_EU;
                mUUID_LR_MB_10_EU = UUID_WELMEVIO_LR_MB_10_EU;
                mUUID_LR_MB_10_US = UUID_WELMEVIO_LR_MB_10_US;
                mUUID_LR_MB_30_EU = UUID_WELMEVIO_LR_MB_30_EU;
                mUUID_LR_MB_30_US = UUID_WELMEVIO_LR_MB_30_US;
                mUUID_LR_MAS_EU = UUID_OCEDIS_LR_MAS_EU;
                mUUID_LR_OL_EU = UUID_OCEDIS_LR_OL_EU;
                break;
            // Fills six slots. The two PR slots reuse the same patterns as constructor type 1,
            // while the PC, MAS, MPC and BST compact slots get patterns of their own.
            case 7:
                mUUID_LR_PC_EU = UUID_WATERAIR_LR_PC_EU;
                mUUID_LR_MAS_EU = UUID_WATERAIR_LR_MAS_EU;
                mUUID_LR_MPC_EU = UUID_WATERAIR_LR_MPC_EU;
                mUUID_LR_BST_COMPACT_EU = UUID_WATERAIR_BST_COMPACT_EU;
                mUUID_LR_PR_EU = UUID_WELMEVIO_LR_PR_EU;
                mUUID_LR_PR_US = UUID_WELMEVIO_LR_PR_US;
                break;
            // The broadest set. It fills every slot except mUUID_BL_IP_2, which the constructor
            // never assigns.
            case 1:
                mUUID_BL_NR = UUID_WELMEVIO_BL_NR;
                mUUID_BL_IS = UUID_WELMEVIO_BL_IS;
                mUUID_BL_IP = UUID_WELMEVIO_BL_IP;
                mUUID_BL_OL = UUID_WELMEVIO_BL_OL;
                mUUID_BL_AG = UUID_WELMEVIO_BL_AG;
                mUUID_LR_MB_EU = UUID_WELMEVIO_LR_MB_EU;
                mUUID_LR_MB_US = UUID_WELMEVIO_LR_MB_US;
                mUUID_LR_IP_EU = UUID_WELMEVIO_LR_IP_EU;
                mUUID_LR_IP_US = UUID_WELMEVIO_LR_IP_US;
                mUUID_LR_FL_EU = UUID_WELMEVIO_LR_FL_EU;
                mUUID_LR_FL_US = UUID_WELMEVIO_LR_FL_US;
                mUUID_SMART_IS = UUID_WELMEVIO_SMART_IS;
                mUUID_LR_BST_25_EU = UUID_WELMEVIO_LR_BST_25_EU;
                mUUID_LR_BST_25_US = UUID_WELMEVIO_LR_BST_25_US;
                mUUID_LR_BST_AUTONOMOUS_EU = UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU;
                mUUID_LR_BST_AUTONOMOUS_US = UUID_WELMEVIO_LR_BST_AUTONOMOUS_US;
                mUUID_LR_MS_EU = UUID_WELMEVIO_LR_MS_EU;
                mUUID_LR_MS_US = UUID_WELMEVIO_LR_MS_US;
                mUUID_JORO = UUID_WELMEVIO_JORO;
                mUUID_LR_IP_FL_EU = UUID_WELMEVIO_LR_IP_FL_EU;
                mUUID_LR_IP_FL_US = UUID_WELMEVIO_LR_IP_FL_US;
                mUUID_LR_IS_EU = UUID_WELMEVIO_LR_IS_EU;
                mUUID_LR_IS_US = UUID_WELMEVIO_LR_IS_US;
                mUUID_LR_MB_10_EU = UUID_WELMEVIO_LR_MB_10_EU;
                mUUID_LR_MB_10_US = UUID_WELMEVIO_LR_MB_10_US;
                mUUID_LR_MB_30_EU = UUID_WELMEVIO_LR_MB_30_EU;
                mUUID_LR_MB_30_US = UUID_WELMEVIO_LR_MB_30_US;
                mUUID_LR_IP_WAN = UUID_WELMEVIO_LR_IP_WAN;
                mUUID_LR_BST_COMPACT_EU = UUID_WELMEVIO_LR_BST_COMPACT_EU;
                mUUID_LR_MAS_EU = UUID_WELMEVIO_LR_MAS_EU;
                mUUID_LR_MPC_EU = UUID_WELMEVIO_LR_MPC_EU;
                mUUID_LR_PC_EU = UUID_WELMEVIO_LR_PC_EU;
                mUUID_LR_PG_EU = UUID_WELMEVIO_LR_PG_EU;
                mUUID_LR_PR_EU = UUID_WELMEVIO_LR_PR_EU;
                mUUID_LR_PR_US = UUID_WELMEVIO_LR_PR_US;
                mUUID_LR_AG_EU = UUID_WELMEVIO_LR_AG_EU;
                mUUID_LR_AG_US = UUID_WELMEVIO_LR_AG_US;
                mUUID_LR_OL_EU = UUID_WELMEVIO_LR_OL_EU;
                mUUID_LR_OL_US = UUID_WELMEVIO_LR_OL_US;
                mUUID_LR_PC_VS_EU = UUID_WELMEVIO_LR_PC_VS_EU;
                mUUID_LR_PB_EU = UUID_WELMEVIO_LR_PB_EU;
                mUUID_LR_PG_V2_EU = UUID_WELMEVIO_LR_PG_V2_EU;
                // This is the only place the %X pattern is stored, so the IPX subtype 2 paths
                // below produce UUIDs only on an instance built with constructor type 1.
                mUUID_SWEELER_ROBOT = UUID_SWEELER_ROBOT;
                mUUID_LR_PS_WAN = UUID_WELMEVIO_LR_PS_WAN;
                mUUID_LR_PB_VS_EU = UUID_WELMEVIO_LR_PB_VS_EU;
                mUUID_LR_NIV_EU = UUID_WELMEVIO_LR_NIV_EU;
                mUUID_LR_NIV_US = UUID_WELMEVIO_LR_NIV_US;
                mUUID_LR_NIV_DIN = UUID_WELMEVIO_LR_NIV_DIN;
                mUUID_LR_NIV_DIN_US = UUID_WELMEVIO_LR_NIV_DIN_US;
                mUUID_LR_PC_VS2_EU = UUID_WELMEVIO_LR_PC_VS2_EU;
                mUUID_LR_LIGHT_EU = UUID_WELMEVIO_LR_LIGHT_EU;
                mUUID_LR_LIGHT_US = UUID_WELMEVIO_LR_LIGHT_US;
                mUUID_LR_POOL_EXTENDER = UUID_WELMEVIO_LR_POOL_EXTENDER;
                mUUID_LR_POOL_EXTENDER_US = UUID_WELMEVIO_LR_POOL_EXTENDER_US;
                mUUID_LR_MS_RS485_EU = UUID_WELMEVIO_LR_MS_RS485_EU;
                mUUID_LR_MS_RS485_US = UUID_WELMEVIO_LR_MS_RS485_US;
                mUUID_BL_PC = UUID_WELMEVIO_BL_PC;
                mUUID_LR_CAN_EU = UUID_WELMEVIO_LR_CAN_EU;
                mUUID_LR_CAN_US = UUID_WELMEVIO_LR_CAN_US;
                break;
        }
    }

    /**
     * Gives a list of UUID suitable for Advertising or connection to the device
     * @param type the type of the device.
     * @param subType the sub type of the device, or -1 if none.
     * @return a list of corresponding UUID
     */
    public ArrayList<UUID> getServiceUUIDs(int type, int subType) {
        // A new list is built on every call, so callers can modify it without affecting later
        // calls.
        ArrayList<UUID> ret = new ArrayList<UUID>();
        String stringUUID = getUUIDWelmevioPatternForType(type, subType);
        // An unsupported type, or IPX without subtype 2, gives an empty list rather than null.
        if (!stringUUID.isEmpty())
        {
            // This must use the same type and subtype test as the pattern lookup, because only
            // this combination returns the %X pattern. It adds three UUIDs in a fixed order:
            // 0000FFF0-..., 0000FFE5-..., then 0000FFE0-..., all on the Bluetooth base UUID.
            if (type == IPX.TYPE && subType == 2) {
                ret.add(UUID.fromString(String.format(stringUUID, 0xf0)));
                ret.add(UUID.fromString(String.format(stringUUID, 0xe5)));
                ret.add(UUID.fromString(String.format(stringUUID, 0xe0)));
            }
            else {
                // Every other supported type yields exactly one service UUID, with 1 in the
                // placeholder. For example, device type 102 on an instance built with constructor
                // type 1 gives 416E0001-2719-4292-8E8A-539BF1CAF28B.
                ret.add(UUID.fromString(String.format(stringUUID, 0x01)));
            }
        }
        return ret;
    }

    /**
     * Gives the read UUID characteristic.
     * @param type of the device
     * @return the UUID matching the device. If device not supported return a void UUID (0, 0)
     */
    public UUID getReadCharacteristicUUID(int type)
    {
        // Passes -1 as the subtype. Through this overload IPX.TYPE therefore always resolves to an
        // empty pattern and returns the zero UUID.
        return getReadCharacteristicUUID(type, -1);
    }

    /**
     * Uses the same pattern as the service UUID but a different placeholder value, so service,
     * read and write UUIDs for one device differ only in that digit.
     */
    public UUID getReadCharacteristicUUID(int type, int subType)
    {
        String stringUUID = getUUIDWelmevioPatternForType(type, subType);
        if (!stringUUID.isEmpty())
        {
            // For the IPX subtype 2 path, 0xe9 through %X gives
            // 0000FFE9-0000-1000-8000-00805F9B34FB.
            if (type == IPX.TYPE && subType == 2)
                return UUID.fromString(String.format(stringUUID, 0xe9));
            // Placeholder 2 marks the read characteristic. For device type 102 under constructor
            // type 1 this gives 416E0002-2719-4292-8E8A-539BF1CAF28B.
            return UUID.fromString(String.format(stringUUID, 0x02));
        }
        // A new zero UUID is returned on every call and never null, so callers must test it with
        // equals rather than with a null check.
        return new UUID(0, 0);
    }

    /**
     * Gives the write UUID characteristic.
     * @param type of the device
     * @return the UUID matching the device. If device not supported return a void UUID (0, 0)
     */
    public UUID getWriteCharacteristicUUID(int type)
    {
        return getWriteCharacteristicUUID(type, -1);
    }

    /**
     * Follows the same pattern lookup and empty-pattern fallback as the read overload, with only
     * the placeholder values changed.
     */
    public UUID getWriteCharacteristicUUID(int type, int subType)
    {
        String stringUUID = getUUIDWelmevioPatternForType(type, subType);
        if (!stringUUID.isEmpty())
        {
            if (type == IPX.TYPE && subType == 2)
                return UUID.fromString(String.format(stringUUID, 0xe4));
            // Placeholder 3 marks the write characteristic. For device type 102 under constructor
            // type 1 this gives 416E0003-2719-4292-8E8A-539BF1CAF28B.
            return UUID.fromString(String.format(stringUUID, 0x03));
        }
        // Same zero-UUID fallback as the read method, returned when this instance's slot for the
        // type is empty.
        return new UUID(0, 0);
    }

    /**
     * Return the UUID format pattern representing the product.
     * @param type the type of the device
     * @return the string UUID pattern. if the UUID is not known, return empty string
     */
    public String getUUIDWelmevioPatternForType(int type)
    {
        // Passing -1 makes the IPX case return an empty string, so callers that need the IPX
        // subtype pattern must use the two-argument form.
        return getUUIDWelmevioPatternForType(type, -1);
    }

    /**
     * The result depends both on the device type, which picks a slot, and on the constructor type,
     * which decided whether that slot holds a pattern. The result is returned raw, with its
     * placeholder still unformatted.
     */
    public String getUUIDWelmevioPatternForType(int type, int subType)
    {
        // An unknown device type matches no case and keeps this empty string, the same result as a
        // known type whose slot this instance left empty.
        String stringUUID = "";
        // The case labels are not in numeric order, and their order does not matter. Java requires
        // every label to be a distinct constant, so exactly one case or none applies.
        switch (type) {
            // Device type 102 reads a slot that only constructor type 1 fills, so on an instance
            // built with type 7 or 12 this returns an empty string.
            case 102:
                stringUUID = mUUID_LR_AG_EU;
                break;
            case 110:
                stringUUID = mUUID_LR_AG_US;
                break;
            case 8:
                stringUUID = mUUID_LR_BST_25_EU;
                break;
            case 12:
                stringUUID = mUUID_LR_BST_25_US;
                break;
            case 15:
                stringUUID = mUUID_LR_BST_AUTONOMOUS_EU;
                break;
            case 14:
                stringUUID = mUUID_LR_BST_AUTONOMOUS_US;
                break;
            case 6:
                stringUUID = mUUID_LR_BST_COMPACT_EU;
                break;
            case 117:
                stringUUID = mUUID_LR_FL_EU;
                break;
            case 126:
                stringUUID = mUUID_LR_FL_US;
                break;
            case 230:
                stringUUID = mUUID_LR_IP_EU;
                break;
            case 238:
                stringUUID = mUUID_LR_IP_US;
                break;
            case 26:
                stringUUID = mUUID_LR_IP_WAN;
                break;
            case 38:
                stringUUID = mUUID_LR_IS_EU;
                break;
            case 46:
                stringUUID = mUUID_LR_IS_US;
                break;
            case 178:
                stringUUID = mUUID_JORO;
                break;
            // Device type 148 reads the one slot that all three constructor types fill, each with
            // a different pattern. It therefore resolves on any supported instance, but to a
            // different UUID for each constructor type.
            case 148:
                stringUUID = mUUID_LR_MAS_EU;
                break;
            case 5:
                stringUUID = mUUID_LR_MB_EU;
                break;
            case 13:
                stringUUID = mUUID_LR_MB_US;
                break;
            // Device types 16, 17, 19 and 20 resolve to identical patterns under constructor types
            // 1 and 12, because both copy the same constants into these four slots.
            case 16:
                stringUUID = mUUID_LR_MB_10_EU;
                break;
            case 17:
                stringUUID = mUUID_LR_MB_10_US;
                break;
            case 19:
                stringUUID = mUUID_LR_MB_30_EU;
                break;
            case 20:
                stringUUID = mUUID_LR_MB_30_US;
                break;
            case 116:
                stringUUID = mUUID_LR_MS_EU;
                break;
            case 151:
                stringUUID = mUUID_LR_MPC_EU;
                break;
            case 124:
                stringUUID = mUUID_LR_MS_US;
                break;
            case 82:
                stringUUID = mUUID_BL_NR;
                break;
            case 34:
                stringUUID = mUUID_BL_IS;
                break;
            case 226:
                stringUUID = mUUID_BL_IP;
                break;
            case 66:
                stringUUID = mUUID_BL_OL;
                break;
            case 98:
                stringUUID = mUUID_BL_AG;
                break;
            case 71:
                stringUUID = mUUID_LR_OL_EU;
                break;
            case 79:
                stringUUID = mUUID_LR_OL_US;
                break;
            case 214:
                stringUUID = mUUID_LR_IP_FL_EU;
                break;
            case 222:
                stringUUID = mUUID_LR_IP_FL_US;
                break;
            case 48:
                stringUUID = mUUID_LR_PC_VS_EU;
                break;
            case 47:
                stringUUID = mUUID_LR_PG_V2_EU;
                break;
            case 25:
                stringUUID = mUUID_LR_PG_EU;
                break;
            // Device type 33 is covered by the example on the constructor's case 12 assignment:
            // the pattern differs between constructor types 12 and 1.
            case 33:
                stringUUID = mUUID_LR_PB_EU;
                break;
            case 21:
                stringUUID = mUUID_LR_PC_EU;
                break;
            case 23:
                stringUUID = mUUID_BL_PC;
                break;
            case 42:
                stringUUID = mUUID_LR_PB_VS_EU;
                break;
            // Device types 29 and 30 resolve to the same patterns under constructor types 1 and 7.
            case 29:
                stringUUID = mUUID_LR_PR_EU;
                break;
            case 30:
                stringUUID = mUUID_LR_PR_US;
                break;
            case 55:
                stringUUID = mUUID_LR_PS_WAN;
                break;
            case 162:
                stringUUID = mUUID_SMART_IS;
                break;
            case 58:
                stringUUID = mUUID_LR_NIV_EU;
                break;
            case 59:
                stringUUID = mUUID_LR_NIV_US;
                break;
            case 73:
                stringUUID = mUUID_LR_PC_VS2_EU;
                break;
            case 74:
                stringUUID = mUUID_LR_LIGHT_EU;
                break;
            case 75:
                stringUUID = mUUID_LR_LIGHT_US;
                break;
            case 76:
                stringUUID = mUUID_LR_MS_RS485_EU;
                break;
            case 77:
                stringUUID = mUUID_LR_MS_RS485_US;
                break;
            case 87:
                stringUUID = mUUID_LR_POOL_EXTENDER;
                break;
            case 89:
                stringUUID = mUUID_LR_POOL_EXTENDER_US;
                break;
            case 100:
                stringUUID = mUUID_LR_NIV_DIN;
                break;
            case 104:
                stringUUID = mUUID_LR_NIV_DIN_US;
                break;
            case 99:
                stringUUID = mUUID_LR_CAN_EU;
                break;
            case 4095:
                stringUUID = mUUID_LR_CAN_US;
                break;
            case 3618:
                stringUUID = mUUID_BL_IP_2;
                break;
            // IPX.TYPE must be a compile-time constant for this label to compile, and it must
            // differ from every numeric label above it.
            case IPX.TYPE:
                // A subtype of -1, or any subtype other than 2, leaves the result empty. The IPX
                // type has no pattern of its own without a subtype.
                if (subType != -1) {
                    if (subType == 2) {
                        stringUUID = mUUID_SWEELER_ROBOT;
                    }
                }
                break;
        }

        // The result is never null: it is either one of the slot strings, each initialised to an
        // empty string and only ever replaced by a constant, or the empty default set above.
        return stringUUID;
    }
}
