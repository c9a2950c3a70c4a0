/*
 * $(el).fitText(): the largest font size at which the element's content still fits its box.
 */
(function ($) {
    $.fn.fitText = function () {
        return this.each(function () {
            var el = $(this), size = 1;
            el.css('font-size', size + 'px');
            while (size < 1000 && this.scrollWidth <= el.innerWidth() && this.scrollHeight <= el.innerHeight()) {
                el.css('font-size', ++size + 'px');
            }
            el.css('font-size', (size - 1) + 'px');
        });
    };
})(jQuery);
