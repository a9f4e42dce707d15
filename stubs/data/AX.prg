<?xml version="1.0" encoding="utf-8"?>
<program system="AX-3000">
    <plu code="101" name="Beer">
        <price num="1">450</price>
        <group>1</group>
        <category>1</category>
        <kp>1</kp>
        <sort>1</sort>
    </plu>
    <plu code="102" name="Cola">
        <price num="1">300</price>
        <group>1</group>
        <category>1</category>
        <sort>1</sort>
    </plu>
    <plu code="201" name="Steak">
        <price num="1">1850</price>
        <group>2</group>
        <category>2</category>
        <cook>1</cook>
        <kp>1</kp>
        <sort>2</sort>
        <condiment en="1">
            <cond_group>1</cond_group>
            <quantity min="1" max="2"/>
        </condiment>
        <modifier en="1" num="1">
            <message>1</message>
        </modifier>
        <link_allergen num="1"/>
    </plu>
    <plu code="202" name="Burger">
        <price num="1">1200</price>
        <group>2</group>
        <category>2</category>
        <link_plu_group>1</link_plu_group>
        <kp>1</kp>
        <sort>2</sort>
    </plu>
    <plu code="301" name="Ketchup">
        <price num="1">50</price>
        <only_sold_as_cond en="1"/>
        <group>2</group>
        <category>2</category>
        <sort>2</sort>
    </plu>
    <plu code="302" name="Mayonnaise">
        <price num="1">50</price>
        <only_sold_as_cond en="1"/>
        <group>2</group>
        <category>2</category>
        <sort>2</sort>
    </plu>
    <plu code="401" name="Lunch set">
        <price num="1">2500</price>
        <set_menu en="1">1</set_menu>
        <group>2</group>
        <category>2</category>
        <kp>1</kp>
        <sort>2</sort>
    </plu>
    <plu code="501" name="Soup">
        <zero_price en="1"/>
        <group>2</group>
        <category>2</category>
        <sort>2</sort>
    </plu>
    <plu code="502" name="Salad">
        <zero_price en="1"/>
        <group>2</group>
        <category>2</category>
        <sort>2</sort>
    </plu>
    <plu code="601" name="Fish">
        <zero_price en="1"/>
        <group>2</group>
        <category>2</category>
        <sort>2</sort>
    </plu>
    <plu code="602" name="Pasta">
        <zero_price en="1"/>
        <group>2</group>
        <category>2</category>
        <sort>2</sort>
    </plu>
    <plu code="701" name="Fries">
        <price num="1">350</price>
        <group>2</group>
        <category>2</category>
        <sort>2</sort>
    </plu>
    <plu code="801" name="Open food">
        <group>2</group>
        <category>2</category>
        <max_price>5000</max_price>
        <sort>2</sort>
    </plu>

    <security name="Manager">
        <ssec_media_close en="1"/>
        <ssec_prev_correct en="1"/>
        <ssec_table_change en="1"/>
        <ssec_halo_over en="1"/>
        <ssec_complimentary en="1"/>
        <ssec_table_trans en="1"/>
        <ssec_person_change en="1"/>
        <ssec_subtotal_bill en="1"/>
        <ssec_split_bill en="1"/>
    </security>
    <security name="Waiter">
        <ssec_media_close en="0"/>
        <ssec_prev_correct en="0"/>
        <ssec_table_change en="1"/>
        <ssec_halo_over en="0"/>
        <ssec_complimentary en="0"/>
        <ssec_table_trans en="0"/>
        <ssec_person_change en="1"/>
        <ssec_subtotal_bill en="1"/>
        <ssec_split_bill en="0"/>
    </security>
    <clerk name="Anna" code="1001" security="1" location="1" destination="1"/>
    <clerk name="Ben" code="1002" security="2" location="1" destination="1"/>

    <grp name="Drinks" major_grp="1"/>
    <grp name="Food" major_grp="2"/>
    <major_group name="Beverages"/>
    <major_group name="Kitchen"/>
    <category_name name="Drinks"/>
    <category_name name="Food"/>
    <category_name name="Dessert"/>
    <sort_plu name="Drinks"/>
    <sort_plu name="Food"/>

    <s_menu name="Lunch set">
        <s_menu_course max="1" offer_next="0">
            <s_menu_plu_code>501</s_menu_plu_code>
            <s_menu_plu_code>502</s_menu_plu_code>
        </s_menu_course>
        <s_menu_course max="1" offer_next="0">
            <s_menu_plu_code>601</s_menu_plu_code>
            <s_menu_plu_code>602</s_menu_plu_code>
        </s_menu_course>
        <!-- SetMenuActivity reads all six course slots -->
        <s_menu_course max="0" offer_next="0"/>
        <s_menu_course max="0" offer_next="0"/>
        <s_menu_course max="0" offer_next="0"/>
        <s_menu_course max="0" offer_next="0"/>
    </s_menu>
    <ut_s num="150">Starter</ut_s>
    <ut_s num="151">Main</ut_s>
    <ut_s num="152">Side</ut_s>
    <ut_s num="153">Dessert</ut_s>
    <ut_s num="154">Drink</ut_s>
    <ut_s num="155">Coffee</ut_s>
    <ut_m num="243">Sold out</ut_m>

    <modifier_message num="1">
        <mod_mess name="Rare"/>
        <mod_mess name="Medium"/>
        <mod_mess name="Well done"/>
    </modifier_message>
    <cooking_inst name="No salt"/>
    <cooking_inst name="Extra hot"/>
    <cooking_group name="Meat">
        <cook_message num="1"/>
        <cook_message num="2"/>
    </cooking_group>
    <condiment_group name="Sauces">
        <cond_plu_code>301</cond_plu_code>
        <cond_plu_code>302</cond_plu_code>
    </condiment_group>
    <link_plu name="Side">
        <link_plu_code>701</link_plu_code>
    </link_plu>
    <allergen name="Gluten" info="Wheat flour"/>

    <track_system type="1"/>
    <default_location num="1"/>
    <table_map en="1"/>
    <manual_price en="1"/>
    <auto_bill_num en="1"/>
    <multi_bill_per_table en="0"/>
    <person_compulsory en="0"/>
    <display_table_subtotal en="1"/>

    <media num="1" name="Cash">
        <media_type type="0"/>
        <cur_sym name="$"/>
        <punct_sym name="."/>
        <decimal_place type="2"/>
        <foreign en="0" rate="1000000" inverse="0"/>
        <surcharge percent="0"/>
        <round_method type="0"/>
    </media>
    <media num="2" name="Card">
        <media_type type="0"/>
        <cur_sym name="$"/>
        <punct_sym name="."/>
        <decimal_place type="2"/>
        <foreign en="0" rate="1000000" inverse="0"/>
        <surcharge percent="2"/> <!-- the app reads it as the 1-based <percent> entry: Card surcharge -->
        <round_method type="0"/>
    </media>
    <percent name="10% off" rate="1000">
        <percent_item en="1"/>
        <percent_negative en="1"/>
    </percent>
    <percent name="Card surcharge" rate="300">
        <percent_item en="0"/>
        <percent_negative en="0"/>
    </percent>
    <destination en="1" name="Eat in" num="1"/>
    <destination en="1" name="Take away" num="2"/>

    <location name="Main hall">
        <table num="1"/>
        <table num="5"/>
        <table num="7"/>
    </location>
    <location name="Terrace">
        <table num="20"/>
    </location>

    <area type="plub" size="8 4"/>
    <area type="plup" size="8 4"/>
    <area type="plupg" size="8 1"/>
    <area type="funcb" size="8 2"/>
    <plub page="1">
        <button type="plu" subject="101" num="0" color="30">
            <caption color="0">Beer</caption>
            <image align="fit">1</image>
        </button>
        <button type="plu" subject="102" num="1" color="5">
            <caption color="0">Cola</caption>
            <!-- an image carries over to the following buttons -->
            <image>0</image>
        </button>
    </plub>
    <plub page="2">
        <button type="plu" subject="201" num="0" color="180">
            <caption color="215">Steak</caption>
        </button>
        <button type="plu" subject="202" num="1" color="180">
            <caption color="215">Burger</caption>
        </button>
        <button type="plu" subject="401" num="2" color="35">
            <caption color="0">Lunch set</caption>
        </button>
        <button type="plu" subject="701" num="3" color="35">
            <caption color="0">Fries</caption>
        </button>
        <button type="plu" subject="801" num="4" color="35">
            <caption color="0">Open food</caption>
        </button>
    </plub>
    <plub page="3">
        <button type="plu" subject="301" num="0" color="5">
            <caption color="215">Ketchup</caption>
        </button>
        <button type="plu" subject="302" num="1" color="5">
            <caption color="215">Mayonnaise</caption>
        </button>
    </plub>
    <plup page="1">
        <button type="page" subject="1" num="0" color="0">
            <caption color="0">Drinks</caption>
        </button>
        <button type="page" subject="2" num="1" color="0">
            <caption color="0">Food</caption>
        </button>
        <button type="page" subject="3" num="2" color="0">
            <caption color="0">Sauces</caption>
        </button>
    </plup>
    <plupg>
        <button type="group" subject="1" num="0" color="0">
            <caption color="0">Menu</caption>
        </button>
    </plupg>
    <funcb>
        <button type="groupplu" subject="1" num="0" color="0">
            <addinfo data="0 0 30 0 0 0 0"/>
        </button>
        <button type="groupplu" subject="2" num="1" color="0">
            <addinfo data="0 0 180 0 0 0 215"/>
        </button>
    </funcb>
</program>
