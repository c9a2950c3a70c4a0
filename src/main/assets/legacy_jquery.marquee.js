/*
 * $(el).marquee({direction: 'left'|'right'|'up'|'down', speed: pixels per frame}): scrolls the
 * element's content through it, over and over.
 */
(function ($) {
    $.fn.marquee = function (options) {
        var o = $.extend({ direction: 'left', speed: 1 }, options);
        var horizontal = o.direction === 'left' || o.direction === 'right';
        var sign = (o.direction === 'left' || o.direction === 'up') ? -1 : 1;
        return this.each(function () {
            var box = $(this).css({ overflow: 'hidden', position: 'relative' });
            var inner = $('<div></div>').css({ position: 'absolute', 'white-space': horizontal ? 'nowrap' : 'normal' });
            inner.append(box.contents());
            box.append(inner);
            var size = horizontal ? box.width() : box.height();
            var length = horizontal ? inner.outerWidth() : inner.outerHeight();
            var pos = sign < 0 ? size : -length;
            function step() {
                pos += sign * o.speed;
                if (sign < 0 && pos < -length) pos = size;
                if (sign > 0 && pos > size) pos = -length;
                inner.css(horizontal ? 'left' : 'top', pos + 'px');
                window.requestAnimationFrame(step);
            }
            window.requestAnimationFrame(step);
        });
    };
})(jQuery);
