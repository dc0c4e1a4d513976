package com.renrolor.diafilms.data;

/**
 * базовый класс для всех данных с которыми работают фильтры и сортировальщики
 */
public class FilterAble {
    /**
     * признак, прошел ли объект
     * по ходу обработки вновь устанавливается
     */
    public Boolean passed;

    /**
     * хранит объект фильтра для информации
     */
    public Object lastFilter;
}
