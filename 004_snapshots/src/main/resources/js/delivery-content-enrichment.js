/* Added to every delivered HTML snapshot: marks the page so that custom-styles.css applies. */
(function () {
    document.documentElement.classList.add('snapshots-delivery');
})();
