/*
 * $(el).xiboRender(options) for the player's text widget: sizes the text to its region
 * (fitText, or scaled by scaleFactor) and moves it as direction says: none, left/right/up/down
 * (marquee at scrollSpeed), or any other effect (items cycled over the duration).
 */
(function ($) {
    $.fn.xiboRender = function (options) {
        var o = $.extend({ type: 'text', direction: 'none', duration: 10, durationIsPerItem: false, numItems: 0,
            width: 0, height: 0, originalWidth: 0, originalHeight: 0, scrollSpeed: 1,
            fitText: false, scaleText: true, scaleFactor: 1 }, options);
        return this.each(function () {
            var el = $(this);
            if (o.fitText) {
                el.css({ width: o.width, height: o.height }).fitText();
            } else if (o.scaleText && o.originalWidth && o.scaleFactor != 1) {
                el.css({ width: o.originalWidth, height: o.originalHeight,
                    transform: 'scale(' + o.scaleFactor + ')', 'transform-origin': '0 0' });
            }
            if (o.direction === 'left' || o.direction === 'right' || o.direction === 'up' || o.direction === 'down') {
                el.marquee({ direction: o.direction, speed: o.scrollSpeed });
            } else if (o.direction !== 'none') {
                var items = el.children().length || 1;
                el.cycle({ timeout: 1000 * (o.durationIsPerItem ? o.duration : o.duration / items) });
            }
        });
    };
})(jQuery);
